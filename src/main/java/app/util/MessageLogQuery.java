package app.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageLogQuery
{
	private static final boolean tracing = Constants.TRACING;

	private static final Uri conversationsUri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
	private static final String[] conversationColumns = new String[] { Telephony.Threads.DATE, Telephony.Threads._ID,
			Telephony.Threads.TYPE };

	private static final Uri smsUri = Telephony.Sms.CONTENT_URI;
	private static final String[] smsColumns = new String[] { Telephony.Sms._ID, Telephony.Sms.THREAD_ID,
			Telephony.Sms.ADDRESS, Telephony.Sms.BODY };

	private static final Uri mmsUri = Telephony.Mms.CONTENT_URI;
	private static final String[] mmsColumns = new String[] { Telephony.Mms._ID, Telephony.Mms.THREAD_ID };

	private static final Uri mmsPartUri = Uri.parse("content://mms/part");
	private static final String[] mmsPartColumns = new String[] { Telephony.Mms.Part.MSG_ID, Telephony.Mms.Part._ID,
			Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part._DATA, Telephony.Mms.Part.TEXT };

	private static final String[] mmsAddressColumns = new String[] { Telephony.Mms.Addr.MSG_ID, Telephony.Mms.Addr.ADDRESS };

	/**
	 * A container for logging flags, with the purpose of setting them once (via their constructor) and gradually consuming them as message handlers
	 * complete their log messages for a message thread processed using this instance of QueryLogFlags.
	 */
	public static final class QueryLogFlags
	{
		private final AtomicBoolean conversationsFlag = new AtomicBoolean(true);
		private final AtomicBoolean smsFlag = new AtomicBoolean(true);
		private final AtomicBoolean mmsFlag = new AtomicBoolean(true);
		private final AtomicBoolean mmsPartsFlag = new AtomicBoolean(true);
		private final AtomicBoolean mmsAddressFlag = new AtomicBoolean(true);
		private final boolean verbose;

		public QueryLogFlags(boolean wantVerboseLogging)
		{
			this.verbose = wantVerboseLogging;
		}

		public final boolean isVerbose()
		{
			return this.verbose;
		}

		/**
		 * Each flag starts true and is replaced by verbose on first use. With verbose false, a
		 * query line is logged once per instance (true, then false, false...); with verbose true,
		 * it is logged every time.
		 */
		public final boolean consumeConversationsFlag()
		{
			return conversationsFlag.getAndSet(this.verbose);
		}

		public final boolean consumeMmsFlag()
		{
			return mmsFlag.getAndSet(this.verbose);
		}

		public final boolean consumeMmsAddressFlag()
		{
			return mmsAddressFlag.getAndSet(this.verbose);
		}

		public final boolean consumeMmsPartsFlag()
		{
			return mmsPartsFlag.getAndSet(this.verbose);
		}

		public final boolean consumeSmsFlag()
		{
			return smsFlag.getAndSet(this.verbose);
		}
	}

	/**
	 * Prints the current row only; the cursor is not moved.
	 */
	private static void dumpCursor(Cursor cur, String name)
	{
		if (cur != null)
		{
			Log.i("hs/MessageLog", "    " + name + "[" + cur.getPosition() + "] has " + cur.getColumnCount() + " columns");
			final int columnCount = cur.getColumnCount();
			for (int i = 0; i < columnCount; ++i)
			{
				Log.i("hs/MessageLog", "    " + name + ": " + cur.getColumnName(i).toString() + "=" + cur.getString(i));
			}
		}
	}

	/**
	 * Every MMS in the thread adds its addresses, and messageId ends as the id of the last row.
	 * Text comes only from the first text/plain part found, because later parts are skipped once
	 * text is non-empty.
	 */
	public void loadMms(ContentResolver cr, int threadId, MessageLogEntry entry, QueryLogFlags logFlags)
	{
		Cursor cursor = null;
		Cursor parts = null;

		final String mmsWhere = Telephony.Mms.THREAD_ID + " = " + threadId;
		// tracing is tested first because buildMessageLog passes null flags when tracing is off,
		// so logFlags is not dereferenced in that case.
		if (tracing && logFlags.consumeMmsFlag())
		{
			String columns = StringUtils.join(mmsColumns, ",");
			Log.i("hs/MessageLog", "  MMS QUERY " + mmsUri + " SELECT " + columns + " WHERE " + mmsWhere);
		}
		try
		{
			cursor = cr.query(mmsUri, mmsColumns, mmsWhere, null, null);
			if ((null != cursor) && cursor.moveToFirst())
			{
				do
				{
					final int mid = cursor.getInt(cursor.getColumnIndex(Telephony.Mms._ID));
					entry.setMessageId(mid);
					loadMmsAddresses(cr, mid, entry, logFlags);

					final String msgId = Telephony.Mms.Part.MSG_ID;
					final String partWhere = msgId + " = " + mid;

					if (tracing && logFlags.consumeMmsPartsFlag())
					{
						String columns = StringUtils.join(mmsPartColumns, ",");
						Log.i("hs/MessageLog", "  MMS PARTS QUERY " + mmsPartUri + " SELECT " + columns + " WHERE " + partWhere);
					}
					parts = cr.query(mmsPartUri, mmsPartColumns, partWhere, null, null);
					if ((null != parts) && parts.moveToFirst())
					{
						do
						{
							if (tracing && logFlags.isVerbose())
							{
								StringBuilder log = new StringBuilder();
								String contentType = parts.getString(parts.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
								log.append(Telephony.Mms.Part._ID).append('=')
										.append(cursor.getInt(cursor.getColumnIndex(Telephony.Mms._ID))).append(' ')
										.append(Telephony.Mms.Part.CONTENT_TYPE).append('=').append(contentType);
								if ("text/plain".equals(contentType))
								{
									log.append(' ').append(Telephony.Mms.Part.TEXT).append('=')
											.append(parts.getString(parts.getColumnIndex(Telephony.Mms.Part.TEXT)));
								}

								Log.i("hs/MessageLog", "    " + log.toString());
								dumpCursor(parts, "MMS PART ROW");
							}
							if (entry.textLength() == 0)
							{
								final int ctIndex = parts.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE);
								final int textIndex = parts.getColumnIndex(Telephony.Mms.Part.TEXT);
								// getColumnIndex returns -1 for a column the cursor lacks, so both
								// indices are checked before reading.
								if (ctIndex >= 0)
								{
									String ct = parts.getString(ctIndex);
									if ((textIndex >= 0) && "text/plain".equals(ct))
									{
										entry.appendText(parts.getString(textIndex));
									}
								}
							}

						} while (parts.moveToNext());
					}

				} while (cursor.moveToNext());
			}
		}
		catch (Throwable ex)
		{
			Log.e("hs/MessageLog", "MMS Message Query: " + ex);
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
			}

			if (null != parts)
			{
				parts.close();
			}
		}
	}

	/**
	 * The message id and body come from the first row only. Addresses are added from every row, so
	 * a thread with several correspondents lists each of them once.
	 */
	public void loadSms(ContentResolver cr, int threadId, MessageLogEntry entry, QueryLogFlags logFlags)
	{
		Cursor cursor = null;

		final String smsWhere = Telephony.Sms.THREAD_ID + " = " + threadId;
		if (tracing && logFlags.consumeSmsFlag())
		{
			String columns = StringUtils.join(smsColumns, ",");
			Log.i("hs/MessageLog", "  SMS QUERY " + smsUri + " SELECT " + columns + " WHERE " + smsWhere);
		}
		try
		{
			cursor = cr.query(smsUri, smsColumns, smsWhere, null, null);
			if (tracing && logFlags.isVerbose())
			{
				Log.i("hs/MessageLog", "  SMS ROWS IN CONVERSATION: " + (null == cursor ? 0 : cursor.getCount()));
			}

			if ((null != cursor) && cursor.moveToFirst())
			{
				entry.setMessageId(cursor.getInt(cursor.getColumnIndex(Telephony.Sms._ID)));

				do
				{
					entry.addAddress(cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS)));
					if (tracing && logFlags.isVerbose())
					{
						dumpCursor(cursor, "SMS DATA ROW");
					}
					if (cursor.isFirst())
					{
						entry.appendText(cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY)));
					}

				} while (cursor.moveToNext());
			}
		}
		catch (Throwable ex)
		{
			Log.e("hs/MessageLog", "SMS Message Query: " + ex);
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Returns the number of conversations the provider reported, not the number appended to
	 * outJson; the appended count is outJson's length. A maxResults below 1 returns 0 before any
	 * permission check or query.
	 */
	public int queryConversations(String filter, int maxResults, JSONArray outJson, QueryLogFlags logFlags)
	{
		MessageLogEntry entry = new MessageLogEntry();
		int returned = 0;
		int total = 0;

		if (maxResults < 1)
		{
			return 0;
		}

		Context context = ShellApplication.getGlobalAppContext();
		boolean hasSmsPermission = PermissionUtils.isPermissionGranted(context, Manifest.permission.READ_SMS);
		if (tracing && logFlags.isVerbose())
		{
			Log.i("hs/MessageLog", "Permission " + Manifest.permission.READ_SMS + " check result is " + hasSmsPermission);
		}

		if (hasSmsPermission)
		{
			ContentResolver cr = null;
			Cursor cursor = null;
			try
			{
				cr = context.getContentResolver();
				if (cr == null)
				{
					Log.e("hs/MessageLog", "ContentResolver is null: Aborting MMS-SMS query");
					// Returning here still passes through finally, with cursor still null.
					return 0;
				}

				// Query all conversations first. Build a mixed list of both SMS and MMS conversations.
				Uri.Builder uriBuilder = conversationsUri.buildUpon();
				uriBuilder.appendQueryParameter("simple", "true");
				Uri uri = uriBuilder.build();
				if (tracing && logFlags.consumeConversationsFlag())
				{
					String columns = StringUtils.join(conversationColumns, ",");
					Log.i("hs/MessageLog", "CONVERSATIONS: QUERY " + uri + " SELECT " + columns + " ORDER_BY " + Telephony.Threads.DATE + " DESC");
				}
				// Date-descending order makes the maxResults cut keep the newest matching
				// conversations.
				cursor = cr.query(uri, conversationColumns, null, null, Telephony.Threads.DATE + " DESC");
				total = (null == cursor) ? 0 : cursor.getCount();
				if (tracing && logFlags.isVerbose())
				{
					Log.i("hs/MessageLog", "CONVERSATIONS: Total=" + total + " Filter=" + filter + " Max=" + maxResults);
				}

				// MMS-SMS conversations are returned latest to older because of the DESC ordering specified above.
				// Walk the list of conversation Threads collecting the ones whose addresses match the filter,
				// up to maxResults conversations.
				if ((null != cursor) && cursor.moveToFirst())
				{
					do
					{
						// The single entry is reused for every row, so it is cleared before each
						// thread is loaded.
						entry.reset();

						long timeMillis = cursor.getLong(cursor.getColumnIndex(Telephony.Threads.DATE));
						entry.setTimestamp(timeMillis);

						final int threadIdIndex = cursor.getColumnIndex(Telephony.Threads._ID);
						int threadId = cursor.getInt(threadIdIndex);
						entry.setThreadId(threadId);

						int messageType = cursor.getInt(cursor.getColumnIndex(Telephony.Threads.TYPE));
						switch (messageType)
						{
							case 0: // SMS
								entry.setType("sms");
								loadSms(cr, threadId, entry, logFlags);
								break;

							case 1: // MMS
								entry.setType("mms");
								loadMms(cr, threadId, entry, logFlags);
								break;

							// Other types load no addresses, so matchesFilter rejects them and
							// they are never returned.
							default:
								entry.setType("other");
								break;
						}

						if (entry.matchesFilter(filter))
						{
							outJson.put(entry.toJson());
							++returned;

							// break leaves the do-while; finally still closes the cursor.
							if (returned >= maxResults)
							{
								// Done! We already found maxResults number of messages that match the filter.
								break;
							}
						}

					} while (cursor.moveToNext());
				}
			}
			catch (Throwable ex)
			{
				Log.e("hs/MessageLog", "MMS-SMS Conversations Error:" + ex);
			}
			finally
			{
				if (null != cursor)
				{
					cursor.close();
				}
			}
		}
		else
		{
			Log.e("hs/MessageLog", "We don't have " + Manifest.permission.READ_SMS + " permission");
			return 0;
		}

		return total;
	}

	/**
	 * queryParams is a JSON object with optional "filter", "max" and "verbose"; the defaults are
	 * no filter, 1 result and not verbose. For {"max":2} the reply is
	 * {"filter":null,"max":2,"total":T,"actual":A,"messages":[...]} with 2-space indent. Any
	 * failure, including unparseable input, returns "{}".
	 */
	public String buildMessageLog(String queryParams)
	{
		try
		{
			String filter = null;
			int maxResults = 1;
			boolean verbose = false;

			JSONObject js = new JSONObject(queryParams);
			if (js.has("filter"))
			{
				filter = js.getString("filter");
			}
			if (js.has("max"))
			{
				maxResults = js.getInt("max");
			}
			if (js.has("verbose"))
			{
				verbose = js.getBoolean("verbose");
			}

			QueryLogFlags logFlags = null;
			if (tracing)
			{
				logFlags = new QueryLogFlags(verbose);
			}

			JSONObject outJson = new JSONObject();
			JSONArray messages = new JSONArray();

			if (null == filter)
			{
				// JSONObject.NULL keeps the "filter" key in the output, whereas putting a Java
				// null would remove it.
				outJson.put("filter", JSONObject.NULL);
			}
			else
			{
				outJson.put("filter", filter);
			}
			outJson.put("max", maxResults);
			// Must run before "actual" is read, because queryConversations fills messages.
			outJson.put("total", queryConversations(filter, maxResults, messages, logFlags));
			outJson.put("actual", messages.length());
			outJson.put("messages", messages);

			return outJson.toString(2);
		}
		catch (Throwable ex)
		{
			Log.e("hs/MessageLog", "getMessageLog JSON error: " + ex);
			return new String("{}");
		}
	}

	/**
	 * Adds every address row of one MMS to entry; addAddress drops nulls and numbers already
	 * present.
	 */
	public void loadMmsAddresses(ContentResolver cr, int messageId, MessageLogEntry entry, QueryLogFlags logFlags)
	{
		Cursor cursor = null;
		final int mid = messageId;
		final Uri uri = Uri.parse("content://mms/" + mid + "/addr");
		final String addrWhere = Telephony.Mms.Addr.MSG_ID + " = " + mid;

		if (tracing && logFlags.consumeMmsAddressFlag())
		{
			String columns = StringUtils.join(mmsAddressColumns, ",");

			Log.i("hs/MessageLog", "  MMS ADDRESS QUERY " + uri + " SELECT " + columns + " WHERE " + addrWhere);
		}
		try
		{
			cursor = cr.query(uri, mmsAddressColumns, addrWhere, null, null);
			if ((null != cursor) && cursor.moveToFirst())
			{
				do
				{
					String address = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Addr.ADDRESS));
					entry.addAddress(address);

				} while (cursor.moveToNext());
			}
		}
		catch (Throwable ex)
		{
			Log.e("hs/MessageLog", "MMS Address Query: " + ex);
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
			}
		}
	}
}
