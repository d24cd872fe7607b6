package com.talmelix.hs.client.core;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.List;

/**
 * 
 * Grabs content for the content provider.
 */
public interface ContentGrabber {
	/**
	 * Opens the content addressed by the given path segments.
	 * 
	 * @throws IOException if the content cannot be opened
	 */
	public ParcelFileDescriptor openContent(List<String> path, ShellContentProvider provider) throws IOException;
}
