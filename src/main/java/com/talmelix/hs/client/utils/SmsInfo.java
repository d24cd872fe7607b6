package com.talmelix.hs.client.utils;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.PhoneNumber;
import app.util.RemoteDefaults;
import app.util.TraceLog;

/**
 * Parse all SMS, MMS, and RCS origins and store in bundle
 */
public abstract class SmsInfo
   {
   /**
    * Used only to decode the raw bytes read in getOriginalValue.
    */
   private static final Charset CHARSET = Charset.forName("UTF8");

   //region: Externally visible types
   /**
    * Keys making up the e-CID intent info bundle
    */
   public enum Keys
      {
      /**
       * Each constant's name() is the key in the info bundle, so renaming a constant changes what
       * readers must look up.
       */
      Timestamp, /** Long value */
      Type, /** String: One of {@link MessageType} */
      Source, /** String: One of {@link Source} */
      From, /** String: Either the SmsId or the email address string */
      Subject, /** String: When provided by the MMS or email source */
      Content /** String: (plain text) */
      }

   /**
    * Different message types provided by the content providers visible to e-CID
    */
   public enum MessageType
      {
      /**
       * These are stored as name() strings, so renaming one changes the stored value.
       */
      SMS,
      MMS,
      RCS,
      OTHER;
      }

   /**
    * Origins of the provided e-CID intent info
    */
   public enum Source
      {
      DEVICE,
      EMAIL,
      OTHER,
      NONE // No pertinent information resulting from SmsInfo.parseIncoming() call
      }
   //endregion

   /**
    * Parses the message carried by the received intent data and stores the results as an info bundle
    * under "com.uscc.ecid.info" in that data
    *
    * @param data  Bundle of received Intent content, possibly containing message content and source id
    * @return true if an SMS or MMS that is not an email was parsed
    */
   public static boolean parseIncoming( final Bundle data )
      {
      boolean parsedNonEmail = false;
      // With no data, nothing is parsed and no info bundle is attached.
      if( data == null )
         return false;

      TraceLog.debug("hs/sms/info","data: " + SmsInfo.toJson(data));

      Bundle origBundle = data.getBundle("com.uscc.ecid.orig");
      // Without the nested original extras no info bundle is attached at all.
      if( origBundle == null )
         {
         TraceLog.recordError("hs/sms/info","No original bundle stored within intent data");
         return false;
         }
      TraceLog.debug("hs/sms/info","ORIGINAL BUNDLE: " + SmsInfo.toJson(origBundle));

      // Read as CharSequence because copyOriginalExtras stores the action and type with
      // putCharSequence.
      final CharSequence actionCS = data.getCharSequence("com.uscc.ecid.action");
      final String ecidAction = (actionCS != null) ? actionCS.toString() : null;
      final CharSequence dataTypeCS = data.getCharSequence("com.uscc.ecid.data-type");
      final String ecidDataType = (dataTypeCS != null) ? dataTypeCS.toString() : null;
      TraceLog.info("hs/sms/info","action=" + ecidAction + " data_type=" + ecidDataType);

      Bundle info = new Bundle();

      // These defaults are written first so that Timestamp, Type and Source exist even for an
      // unknown action or a failed parse. Each branch overwrites them.
      info.putLong(Keys.Timestamp.name(), System.currentTimeMillis()); // default so that it is always present
      info.putCharSequence(Keys.Type.name(), MessageType.OTHER.name()); // default so that it is always present, same reason
      info.putCharSequence(Keys.Source.name(), Source.NONE.name()); // default so that it is always present, same reason

      if( "android.provider.Telephony.SMS_RECEIVED".equals(ecidAction) )
         {
         int pduIndex = 0;
         Object[] pdus;
         SmsMessage[] messages;
         try {
             // A missing, null or wrongly typed "pdus" entry falls back to empty arrays, so the
             // SMS is skipped but the info bundle is still attached.
             pdus = (Object[]) origBundle.get("pdus");
             messages = new SmsMessage[pdus.length];
         } catch (Throwable t) {
             TraceLog.recordException("hs/sms/info", "Exception: " + t, t);
             pdus = new Object[0];
             messages = new SmsMessage[0];
         }
         // Only the first PDU is parsed
         if( pdus.length > 0 )
            {
            // pduIndex is fixed at 0, so any later PDUs of a multi-part SMS are ignored.
            messages[0] = SmsMessage.createFromPdu((byte[])pdus[pduIndex]);
            try {
                if( !messages[0].isEmail() )
                {
                    final String address = messages[0].getOriginatingAddress();
                    // A ten-digit address starting with "1410" is recorded as an EMAIL source even
                    // though isEmail() was false, and parsedNonEmail is still set.
                    if (address != null && address.length() == 10 && address.startsWith("1410"))
                        info.putCharSequence(Keys.Source.name(), Source.EMAIL.name());
                    else
                        info.putCharSequence(Keys.Source.name(), Source.DEVICE.name());

                    info.putCharSequence(Keys.From.name(), address);
                    info.putCharSequence(Keys.Content.name(), messages[0].getMessageBody());
                    parsedNonEmail = true;
                }
                else // Email was received instead.
                {
                    info.putCharSequence(Keys.Source.name(), Source.EMAIL.name());
                    info.putCharSequence(Keys.From.name(), messages[0].getEmailFrom());
                    info.putCharSequence(Keys.Content.name(), messages[0].getEmailBody());
                    // Capture and store email's subject field if present for retrieval later
                    final String pseudoSubject = messages[0].getPseudoSubject();
                    // An empty subject is not stored, so Subject is absent rather than blank.
                    if( pseudoSubject != null && !pseudoSubject.isEmpty() )
                        info.putCharSequence(Keys.Subject.name(), pseudoSubject);
                }
                // Type becomes SMS only when nothing above threw. After an exception it stays
                // OTHER, even if Source was already changed.
                info.putCharSequence(Keys.Type.name(), MessageType.SMS.name());
            }
            catch( Throwable ex )
            {
             TraceLog.recordException("hs/sms/info", "Skipping null message[" + pduIndex + "]: " + ex, ex);
             // With pduIndex at 0, this is true only for a single-PDU message. In that case it
             // returns false without attaching the info bundle.
             if( (pduIndex + 1) >= pdus.length )
                 {
                 TraceLog.recordException("hs/sms/info", "Android returned nulls for all messages in this SMS", ex);
                 return false;
                 }
             }
            }
      }
   else if( "android.provider.Telephony.WAP_PUSH_RECEIVED".equals(ecidAction) &&
            ecidDataType.equals("application/vnd.wap.mms-message") )
      {
      // Any decode failure below is logged, and the info keeps only the defaults plus whatever was
      // stored before the failure.
      byte[] out = origBundle.getByteArray("data");
      try {
         RemoteDefaults mmsDecoded = new RemoteDefaults(out);
         mmsDecoded.parse();
         info.putCharSequence(Keys.From.name(), mmsDecoded.getFrom() );
         info.putCharSequence(Keys.Content.name(), mmsDecoded.getBody());

         // Is this an email delivered via an MMS handler?
         if( mmsDecoded.isEmail() )
            {
            // Capture and store MMS' subject field if present for retrieval later
            info.putCharSequence(Keys.Source.name(), Source.EMAIL.name());
            // Unlike the SMS path, the subject is stored here even when it is null or empty.
            info.putCharSequence(Keys.Subject.name(), mmsDecoded.getSubject());
            }
         else
            {
            info.putCharSequence(Keys.Source.name(), Source.DEVICE.name());
            parsedNonEmail = true;
            }
         info.putCharSequence(Keys.Type.name(), MessageType.MMS.name());
         }
      catch( Throwable ex )
         {
         TraceLog.recordException("hs/sms/info", "> MMS Decode Error: ", ex);
         }
      }
   else if( "com.gsma.services.rcs.action.RECEIVE_RCS_MESSAGE".equals(ecidAction) )
      {
      // This action carries the sender under "FROM", while the Samsung actions below use lowercase
      // "from".
      final String senderUri = origBundle.getString("FROM", null );
      TraceLog.info("hs/sms/info", "RCS: SenderUri=" + senderUri );
      if( senderUri != null )
         {
         String senderId = normalizeSender(senderUri);
         // A sender that is neither local nor a short code keeps its raw URI and is marked OTHER.
         if( senderId == null )
            {
            info.putCharSequence(Keys.From.name(), senderUri);
            info.putCharSequence(Keys.Source.name(), Source.OTHER.name());
            }
         else
            {
            info.putCharSequence(Keys.From.name(), senderId);
            info.putCharSequence(Keys.Source.name(), Source.DEVICE.name());
            }
         }
      // Type is RCS even when no sender was found.
      info.putCharSequence(Keys.Type.name(), MessageType.RCS.name());
      }
   else if( "com.samsung.rcs.framework.instantmessaging.action.RECEIVE_NEW_MESSAGE".equals(ecidAction) )
      {
      String senderUri = origBundle.getString("from", null);
      TraceLog.info("hs/sms/info", "Samsung RCS: SenderUri=" + senderUri);
      if( senderUri != null )
         {
         String senderId = normalizeSender(senderUri);
         if( senderId == null )
            {
            info.putCharSequence(Keys.From.name(), senderUri);
            info.putCharSequence(Keys.Source.name(), Source.OTHER.name());
            }
         else
            {
            info.putCharSequence(Keys.From.name(), senderId);
            info.putCharSequence(Keys.Source.name(), Source.DEVICE.name());
            }
         }
      info.putCharSequence(Keys.Type.name(), MessageType.RCS.name());
      }
   else if( "com.samsung.rcs.framework.filetransfer.notification.TRANSFER_INCOMING".equals(ecidAction) )
      {
      TraceLog.debug("hs/sms/info","RCS ATTACH: " + SmsInfo.toJson(origBundle));
      // Reading this bundle can throw, so the sender is recovered from the raw bytes in the catch.
      try {
          final String senderUri = origBundle.getString("from", null);
          TraceLog.info("hs/sms/info", "Samsung ATCH RCS: SenderUri=" + senderUri);
          if (senderUri != null) {
              String senderId = normalizeSender(senderUri);
              if (senderId == null) {
                  info.putCharSequence(Keys.From.name(), senderUri);
                  info.putCharSequence(Keys.Source.name(), Source.OTHER.name());
              } else {
                  info.putCharSequence(Keys.From.name(), senderId);
                  info.putCharSequence(Keys.Source.name(), Source.DEVICE.name());
              }
          }
      } catch (Throwable ex)
        {
          TraceLog.recordException("hs/sms/info", "Samsung bundle for " + ecidAction + " has an invalid format and can only be parsed by Examplesoft: " + ex, ex);
          String senderUri = getOriginalValue( data, "from" );
          String senderId = normalizeSender(senderUri);
          TraceLog.debug("hs/sms/info", "Telno that Examplesoft parsed: " + senderUri );
          // Here a rejected sender stores nothing, unlike the other RCS branches, which keep the
          // raw URI.
          if (senderId != null )
            {
            info.putCharSequence(Keys.From.name(), senderId);
            info.putCharSequence(Keys.Source.name(), Source.DEVICE.name());
            }
        }
      info.putCharSequence(Keys.Type.name(), MessageType.RCS.name());
      }

   // Attach all relevant/generated info to the extras
   data.putBundle("com.uscc.ecid.info",info);

   // The info bundle is attached on every path past the original-bundle check except the
   // single-PDU SMS failure.
   return parsedNonEmail;
   }

   /**
    * Return the current bundle as a JSON object
    * @param bundle  Set of name/value pairs
    * @return JSON representation
    */
   public static String toJson( final Bundle bundle )
      {
      TraceLog.debug("hs/sms/info","static SmsInfo.asJson(Bundle)");
      JSONObject json = new JSONObject();

      if( bundle != null )
         {
         try {
             // Each key has its own try, so one value that cannot be converted does not drop the
             // others. With a null bundle the result is "{}".
             for( String key : bundle.keySet() )
                 {
                 try {
                     json.put(key, JSONObject.wrap(bundle.get(key)));
                     } catch (JSONException ex) {
                         TraceLog.debugThrowable("hs/sms/info", "JSON exception for key[" + key + "]: " + ex, ex);
                         } catch (Throwable ex) {
                         TraceLog.debugThrowable("hs/sms/info", "Failure for key[" + key + "]: " + ex, ex);
                         }
                 }
            } catch (Throwable ex) {
                 TraceLog.debug("hs/sms/info", "Failure: " + ex);
                 }
         }

      return json.toString();
      }


   /**
    * When the Intent bundle data refuses to yield it sender informaion itself, it needs to
    * be extracted directly from the original bundle provided by the sender
    *
    * @param intent Data bundle of the received intent
    * @param key Name of the property needing to be extracted
    *
    * @return raw property value, or null if it could not be found
    */
   public static String getOriginalValue( final Bundle intent,final String key )
      {
      TraceLog.debug("hs/sms/info","Looking for " + key + " in original bundle");
      String origVal = null;
      try {
          // If there is no byte array under this key, String construction throws; the throw is
          // caught and null is returned.
          byte[] bytes = intent.getByteArray("com.uscc.ecid.orig");
          String rawSenderInfo = new String(bytes,CHARSET);

          TraceLog.debug("hs/sms/info","Bundle[:" + rawSenderInfo +"]");

          // The value runs from after "key=" up to the next comma
          int levelVal_idx = rawSenderInfo.indexOf(key+"=");
          if( levelVal_idx >= 0 )
             {
             // For example, raw "a=1,from=555,b=2" with key "from" gives index 4, a start of
             // 4+4+1=9, and a comma at 12, so the value is "555". A value with no comma after it,
             // or an empty value, gives null. The first "from=" matches even inside a longer name
             // such as "xfrom=".
             int levelEnd_idx = levelVal_idx + key.length() + 1;
             int valueEnd_idx = rawSenderInfo.indexOf(',',levelEnd_idx);
             if( valueEnd_idx > levelEnd_idx )
                origVal = rawSenderInfo.substring(levelEnd_idx,valueEnd_idx);
             }
          } catch (Throwable ex)
             {
             TraceLog.recordException("hs/sms/info", "Error in SmsInfo.getOrigValue: " + ex, ex);
             }
      TraceLog.debug("hs/sms/info","Returning: " + key + "=" + origVal );
      return origVal;
      }

   /**
    * Returns the number of the sender when it is a local number or a short code
    *
    * @param senderUri as provided into the bundle
    * @return the sender's number, or null if it is neither a local number nor a short code
    */
   private static String normalizeSender( final String senderUri )
      {
      PhoneNumber phoneNumber = new PhoneNumber(senderUri);
      // Only local numbers and short codes are returned.
      if( phoneNumber.isLocalOnly() || phoneNumber.isShortCode() )
         return phoneNumber.getNumber();
      return null;
      }

   /**
    * Copy extras into a passed Intent along with the action and data type of the source Intent
    */
   public static void copyOriginalExtras( Intent fromIntent, Intent toIntent )
      {
      if( fromIntent != null && toIntent != null )
         {
         Bundle bundle = fromIntent.getExtras();
         Bundle origBundle = new Bundle();
         // The action and type go in as separate extras under the keys parseIncoming reads, next
         // to the whole source extras nested as one Bundle. Nothing is copied unless both intents
         // are non-null.
         origBundle.putCharSequence("com.uscc.ecid.action",fromIntent.getAction());
         origBundle.putCharSequence("com.uscc.ecid.data-type",fromIntent.getType());
         toIntent.putExtras(origBundle);
         toIntent.putExtra("com.uscc.ecid.orig", bundle );
         }
      }

   }
