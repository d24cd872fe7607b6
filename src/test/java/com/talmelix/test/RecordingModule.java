package com.talmelix.test;

import android.os.Bundle;

import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ShellModule;

import java.util.ArrayList;
import java.util.List;

/** A shell module of the tests that notes each event the shell hands to its modules. */
public class RecordingModule extends ShellModule {
    public final List<String> events = new ArrayList<String>();
    public Bundle lastBundle;

    private RecordingModule() {
        super("recording", ModuleManager.getInstance());
        ModuleManager.getInstance().moduleListChanged();
    }

    /** A new recorder in place of the one an earlier test of this JVM left. */
    public static RecordingModule install() {
        ModuleManager.getInstance().mModules.remove("recording");
        return new RecordingModule();
    }

    @Override public void onBootup() { events.add("bootup"); }
    @Override public void onSmsReceived(Bundle b) { lastBundle = b; events.add("sms"); }
    @Override public void onSimStateChange(Bundle b) { lastBundle = b; events.add("sim"); }
    @Override public boolean onSmsCommand(String from, String body) { events.add("command " + from + " " + body); return true; }
    @Override public void onNetworkChange(boolean connected) { events.add("network " + connected); }
    @Override public void onPicNotify(String state, boolean sms, String number, String original) {
        events.add("picture " + state + " " + number);
    }
    @Override public void onLookup(int code, String party, boolean sms, String results, String failure) {
        events.add("lookup " + code + " " + party + " " + results);
    }
}
