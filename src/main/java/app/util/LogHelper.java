/*
 * Passes an error tag and message straight to TraceLog's error recorder.
 */
package app.util;

public abstract class LogHelper {
    public static void logError(String tag, String info) {
        TraceLog.recordError(tag, info);
    }
}
