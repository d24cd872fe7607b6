package com.talmelix.hs.client.core;

import android.content.Intent;

/**
 * Interface for receiving activity results.
 * 
 */
public interface ActivityResultReceiver {
   /**
    * Handles the result intent delivered for the given request type.
    */
   public boolean receiveResults(int requestType, Intent data);
}
