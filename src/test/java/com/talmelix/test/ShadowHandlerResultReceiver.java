package com.talmelix.test;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Results delivered as Android delivers them: posted to the receiver's Handler (Robolectric's own
 * send calls onReceiveResult at once on the sending thread, so a page fetched on a worker thread
 * would touch the WebView off the main thread).
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
    @RealObject private ResultReceiver realReceiver;

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
    }
}
