package app.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation's data, reused across rows. Setters overwrite and adders accumulate, so reset()
 * must run before loading the next conversation.
 */
public final class MessageLogEntry
{
	private static final DateParser dateFormatter = new DateParser();
	
	private int threadId = -1;
	private int messageId = -1;
	private String type = null;
	private long timestamp = 0;
	private String formattedDate = null;
	private StringBuilder text = new StringBuilder(256);
	private LinkedHashSet telNumbers = new LinkedHashSet();
	private ArrayList addresses = new ArrayList();

	public static String normalizeNumber(String number)
	{
		PhoneNumber n = new PhoneNumber(number);
		n.addCountryCode();
		return n.getNumber();
	}
	
	public final void addAddress(String address)
	{
		if (null == address)
		{
			return;
		}
		
		// Duplicates are detected on the normalized form, so only the first of two spellings of
		// one number is kept. An address with an extension is stored raw in addresses, while
		// telNumbers keeps its canonical form.
		String canonical = normalizeNumber(address);
		if (!telNumbers.contains(canonical))
		{
			// Add every unique canonical tel to a set.
			telNumbers.add(canonical);
			
			// Add the canonical tel to the list of addresses.
			// Add the raw address if it has a number extension.
			PhoneNumber n = new PhoneNumber(address);
			addresses.add(n.hasExtension() ? address : canonical);
		}
	}
	
	public final void appendText(String message)
	{
		if (null != message)
		{
			text.append(message);
		}
	}
	
	public final void reset()
	{
		this.threadId = -1;
		this.messageId = -1;
		this.type = null;
		this.timestamp = 0;
		this.formattedDate = null;
		
		text.setLength(0);
		telNumbers.clear();
		addresses.clear();
	}
	
	public final boolean matchesFilter(String filter)
	{
		// An entry with no numbers never matches, even when the filter is null or empty. Otherwise
		// a null or empty filter matches everything.
		if (telNumbers.isEmpty())
		{
			return false;
		}
		else if (null == filter || filter.isEmpty())
		{
			return true;
		}
		
		// The filter is normalized the same way as the stored numbers, so equal numbers in
		// different spellings still match.
		return telNumbers.contains(normalizeNumber(filter));
	}
	
	public final int textLength()
	{
		return text.length();
	}
	
	/**
	 * Keeps formattedDate in step with timestamp; reset() clears both.
	 */
	public final void setTimestamp(long timeMillis)
	{
		this.timestamp = timeMillis;
		
		Date date = new Date(this.timestamp);
		this.formattedDate = dateFormatter.format2(date);
	}
	
	public final void setMessageId(int id)
	{
		this.messageId = id;
	}
	
	public final void setThreadId(int id)
	{
		this.threadId = id;
	}
	
	public final void setType(String type)
	{
		this.type = type;
	}
	
	public final JSONObject toJson() throws JSONException
	{
		JSONObject js = new JSONObject();
		js.put("type", this.type);
		js.put("ms", this.timestamp);
		js.put("date", this.formattedDate);
		if (this.text.length() > 0)
		{
			js.put("text", text.toString());
		}
		
		JSONArray arr = new JSONArray();
		Iterator iter = this.telNumbers.iterator();
		while (iter.hasNext())
		{
			arr.put((String) iter.next());
		}
		js.put("telnos", arr);
		
		arr = new JSONArray();
		for (String s : (ArrayList<String>) addresses)
		{
			arr.put(s);
		}
		js.put("addresses", arr);
		
		return js;
	}
	
	@Override
	public String toString()
	{
		return null;
	}
}
