package com.talmelix.hs.client.utils;

import java.io.OutputStream;

/**
 * OutputStream destination that ignores all output data
 */
public final class NullOutputStream extends OutputStream
   {
   /**
    * Discards everything; b, off and len are not checked.
    */
   @Override
   public void write( byte[] b, int off, int len )
      {
      // do nothing
      }

   @Override
   public void write( int b )
      {
      // do nothing
      }
   }
