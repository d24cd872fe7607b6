/*
 * Serves files from the app's private files directory to a WebView through WebViewAssetLoader.
 * Each request is matched to a file by its last path segment only. The content type comes from the
 * file suffix.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import androidx.webkit.WebViewAssetLoader;

public class FileResourceHandler implements WebViewAssetLoader.PathHandler {
    private File filesDir = null;

    public FileResourceHandler(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * Suffix checks are case-sensitive, so "photo.PNG" is served as text/plain.
     */
    private String getMimeType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (path.endsWith(".svg")) {
            return "image/svg+xml";
        } else {
            return "text/plain";
        }
    }

    @Override
    public WebResourceResponse handle(String url) {
        try {
            // Only the final name segment is kept, so "img/a/logo.png" resolves to
            // filesDir/logo.png; a missing file returns null.
            File file = new File(filesDir, new File(url).getName());
            if (!file.exists()) {
                return null;
            }
            String mimeType = getMimeType(url);
            return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
