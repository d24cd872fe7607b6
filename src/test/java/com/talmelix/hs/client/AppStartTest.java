package com.talmelix.hs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ShellModule;
import com.talmelix.hs.client.modules.uscc.UsccModule;
import com.talmelix.icslib.ICS;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

/**
 * The start: Robolectric creates the manifest's providers and ShellApplication, then this starts
 * the stand-in server and the launcher activity of the manifest's MAIN/LAUNCHER filter, and prints
 * what it shows.
 */
@RunWith(AppRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsLandingPage() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        // The modules of the build are loaded, and the carrier module started the caller-ID library.
        final ShellModule module = ModuleManager.getInstance().mModules.get("uscc");
        System.out.println("Module " + module.getName() + " loaded: " + module.getClass().getName()
                + "; caller-ID library " + ICS.getLibraryVersion() + " initialised: " + (ICS.spamDatabase != null));
        assertTrue(module instanceof UsccModule);
        assertTrue(ICS.spamDatabase != null);
        Servers.pointAppAtServer(ctx);
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        final ResolveInfo launcher = ctx.getPackageManager().resolveActivity(main, 0);
        main.setClassName(ctx, launcher.activityInfo.name);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup();
        final Activity activity = controller.get();
        final ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.browser));
        // The page is fetched on the shell's thread pool, then loaded on the main thread.
        for (int i = 0; i < 100 && web.getLastLoadDataWithBaseURL() == null; ++i) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        final ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        System.out.println("Launcher " + launcher.activityInfo.name + " shows " + page.baseUrl + ":\n" + page.data);
        assertEquals(Constants.DEFAULT_LANDING_PAD, page.baseUrl);
        assertTrue(page.data.contains("<h1>Caller ID</h1>"));
        controller.pause().stop().destroy();
    }
}
