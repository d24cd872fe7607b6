package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.ShellApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Pin sets keyed by CN in insertion order, persisted as XML to "certificates.xml" in app-private
 * storage. Public mutators and lookups are synchronized on the instance.
 */
public class PinStore {
    private long  createdTime;
    private long  updatedTime;
    private LinkedHashMap pinSets;
    private static final DateParser dateFormat = new DateParser();
    private final Context context;

    /**
     * Builds an instance by reading both the packaged & saved XML data.
     * Iff no saved XML can be found, builds an instance from the packaged XML alone
     * and writes that XML out to local storage. Iff the saved XML is found, it is
     * updated from the packaged XML and written out again if anything changed.
     *
     * @param context an Android context to use for local file access
     */
    public PinStore(Context context) {
        this.createdTime = 0;
        this.updatedTime = 0;
        this.pinSets = new LinkedHashMap();
        this.context = context;
        XmlPullParser resourceX = openResourceParser();
        XmlPullParser localX = openLocalParser();

        // With no local file, the store is seeded from resources and saved. Otherwise local data
        // loads first and built-ins are merged in, so only built-in pins with a newer updated time
        // replace local ones. The file is rewritten only if something changed.
        if (localX == null) {
            load(resourceX);
            TraceLog.info("hs/FetchUtils", "Read " + this.size() + " built-in certificates from resources and writing them to certificates.xml in local storage");
            int bytesWritten = this.saveToFile();        // XML version
        } else {
            load(localX);
            // A null resource parser yields an empty built-in store, so nothing merges.
            PinStore builtin = new PinStore(context, resourceX);

            TraceLog.info("hs/FetchUtils", "Read " + this.size() + " certificates from certificates.xml from local storage and updating them from " + builtin.size() + " built-in certificates.xml in resources");
            int merged = this.mergeFrom(builtin);

            // If any updates were merged from built-ins, write the local XML store...
            if (merged > 0) {
                int bytesWritten = this.saveToFile();
            }
        }
    }

    /**
     * Construct an instance by reading data from an XmlPullParser.
     */
    private PinStore(Context context, XmlPullParser entryX) {
        this.createdTime = 0;
        this.updatedTime = 0;
        this.pinSets     = new LinkedHashMap();
        this.context     = context;
        this.load(entryX);
    }

    /**
     * Merge a possibly-new pin set into this instance.
     * Iff the pin set is new, add it; otherwise copy its source, hashes and
     * updatedTime over to the existing pin set.
     */
    private final void mergePinSet(PinnedCa pinSet) {
        if (pinSet.isValid()) {
            // Within one load, a later <ca> with the same name overwrites the earlier entry's
            // source, hashes and updated time regardless of which is newer.
            PinnedCa existing = (PinnedCa)this.pinSets.get(pinSet.getName());

            if (existing == null) {
                this.pinSets.put(pinSet.getName(), pinSet);
            } else {
                existing.copyFrom(pinSet);
            }
        }
    }

    /**
     * Return a XmlPullParser from a properly-formatted file that's stored locally.
     * The file to be opened must be named "certificates.xml".
     */
    private XmlPullParser openLocalParser() {
        XmlPullParser localX = null;

        try {
            FileInputStream  fis = this.context.openFileInput("certificates.xml");
            localX = Xml.newPullParser();
            localX.setInput(fis, "UTF-8");
        }
        catch (FileNotFoundException e) {
            // A missing file is the normal first-run case. Returning null makes the constructor
            // seed from resources.
            TraceLog.recordExceptionDetail("hs/FetchUtils", "File not found: " + e, e, false);
            localX = null;
        }
        catch (Throwable t) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "Cannot access local file: " + t, t, false);
            localX = null;
        }
        return localX;
    }

    /**
     * Open the list of built-in certificates in the app's 'res/xml' directory.
     */
    private XmlPullParser openResourceParser() {
        XmlPullParser resourceX = null;

        try {
            resourceX = context.getResources().getXml(R.xml.certificates);
        }
        catch (Resources.NotFoundException e) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "Cannot get res/xml/certificates.xml file: " + e, e, false);
            resourceX = null;
        }
        catch (Throwable t) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "Cannot get res/xml/certificates.xml file: " + t, t, false);
            resourceX = null;
        }

        return resourceX;
    }

    /**
     * Return the string representing a PinStore source (specified as an int).
     *
     * @param source one of SOURCE_RES, SOURCE_CP, SOURCE_SERVER or SOURCE_TOFU
     */
    public static final String sourceName(int source) {
        String name;

        // Round trip with sourceCode: sourceName(2) is "server" and sourceCode("server") is 2.
        // SOURCE_UNKNOWN maps to "unknown" and back to SOURCE_UNKNOWN through the else branch.
        switch (source) {
            case SOURCE_RES:    name = "res";       break;
            case SOURCE_CP:     name = "cp";        break;
            case SOURCE_SERVER: name = "server";    break;
            case SOURCE_TOFU:   name = "tofu";      break;
            default:            name = "unknown";   break;
        }

        return name;
    }

    /**
     * Return the int value for of a PinStore source annotation String.
     *
     * @param source one of the PinStore source String values
     */
    public static final int sourceCode(String source) {
        int  code = SOURCE_RES;

        // A missing source attribute counts as a built-in resource entry.
        if (source == null) {
            code = SOURCE_RES;
        } else if (source.equals("res")) {
            code = SOURCE_RES;
        } else if (source.equals("cp")) {
            code = SOURCE_CP;
        } else if (source.equals("server")) {
            code = SOURCE_SERVER;
        } else if (source.equals("tofu")) {
            code = SOURCE_TOFU;
        } else {
            code = SOURCE_UNKNOWN;
        }

        return code;
    }

    /**
     * Return a nasty-English status String for a given hasPinnedKey return value.
     *
     * @param status the integer value to decode
     */
    public static final String statusMessage(int status) {
        String retval;

        // The cases match HASPINNED_VALID, HASPINNED_BADKEY and HASPINNED_NOTRECOG.
        switch (status) {
            case 0:     retval = new String("CN and KEY found");             break;
            case 1:     retval = new String("CN found but KEY is not found");break;
            case 2:     retval = new String("CN not found and KEY is unknown");break;
            default:    retval = new String("Unknown KeyPinSet.hasPinnedKey status value");break;
        }

        return retval;
    }

    /**
     * Merge another PinStore instance into this instance.
     * <p>
     * Parses thru 'other's list of pins, fetching each pin's data from its 'name' key.
     * Iff a given 'name' is not found in this instance's list, we have a new pin and we
     * put() it into this instance's list. Otherwise, iff the other pin's updatedTime is
     * newer, we copy its source, hashes and updatedTime into this instance's pin.
     * <p>
     * If any updates were actually made (new or updated pins) and other's updatedTime is
     * newer, then we set our updatedTime == other.updatedTime
     *
     * @param other the pin set to merge from (e.g.. a PinStore derived from built-in XML)
     * @return the number of updates to this instance actually made
     */
    private final int mergeFrom(PinStore other) {
        int updated = 0;
        int added   = 0;

        // New pins are inserted as the other store's own instances, not copies.
        for (Map.Entry entry : (Set<Map.Entry>) other.pinSets.entrySet()) {
            PinnedCa othPin = (PinnedCa) entry.getValue();

            PinnedCa myPin = (PinnedCa) this.pinSets.get(othPin.getName());
            if (myPin == null) {
                this.pinSets.put(othPin.getName(), othPin);
                added += 1;
            } else if (myPin.getUpdatedTime() < othPin.getUpdatedTime()) {
                myPin.copyFrom(othPin);
                updated += 1;
            }
        }

        int changes = updated + added;
        // The store time only moves forward, and only when at least one pin changed.
        if (changes > 0 && this.updatedTime < other.updatedTime) {
           this.updatedTime = other.updatedTime;
        }

        TraceLog.info("hs/FetchUtils", "KeyPinSet.updateFrom(res/xml): " + updated + " existing CNs updated and " + added + " new CNs added");
        return changes;
    }

    /**
     * Read-only check. An unknown CN gives NOTRECOG. A wildcard entry accepts any hash. Otherwise
     * VALID only when the hash is in the set.
     */
    public final synchronized int checkPin(String name, String hash) {
        int  status = HASPINNED_NOTRECOG;

        PinnedCa  pinSet = (PinnedCa)this.pinSets.get(name);
        if (pinSet == null) {
            status = HASPINNED_NOTRECOG;        // well, how are we supposed to handle this?
        } else {
            status = HASPINNED_VALID;
            if (!pinSet.isWildcard() && !pinSet.hasHash(hash)) {
                status = HASPINNED_BADKEY;
            }
        }

        return status;
    }

    /**
     * Like checkPin, except that an unknown CN is recorded with this hash as a TOFU entry and
     * saved immediately. The first sighting is therefore reported VALID.
     */
    public final synchronized int trustOnFirstUse(String name, String hash) {
        int  status = HASPINNED_NOTRECOG;

        PinnedCa  pinSet = (PinnedCa)this.pinSets.get(name);
        if (pinSet == null) {
            pinSet = new PinnedCa(name, hash, SOURCE_TOFU);
            this.pinSets.put(pinSet.getName(), pinSet);
            this.updatedTime = System.currentTimeMillis();
            int bytesWritten = this.saveToFile();

            TraceLog.info("hs/FetchUtils", "TOFU: bytes_written=" + bytesWritten + " : Adding first use of: " + pinSet.toString());
            status = HASPINNED_VALID;            // well, it is the first time you saw it...
        } else {
            status = HASPINNED_VALID;
            if (!pinSet.isWildcard() && !pinSet.hasHash(hash)) {
                status = HASPINNED_BADKEY;
            }
        }

        return status;
    }

    /**
     * Load instance from parsed XML.
     * No exceptions, only returns and logged issues.
     *
     * @param pinsX the XmlPullParser at the start position
     */
    public final synchronized void load(XmlPullParser pinsX) {
        // Null leaves current data untouched. Otherwise the map is cleared first, so a parse error
        // midway leaves only the entries read before it.
        if (pinsX != null) {                        // allow null to mean "we got no data"
            this.pinSets.clear();
            try {
                while (pinsX.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (pinsX.getEventType() == XmlPullParser.START_TAG) {
                        if (pinsX.getName().equals("certificates")) {
                            // A missing or bad created time becomes now; the updated time falls
                            // back to created.
                            long now = System.currentTimeMillis();
                            String timeStr = pinsX.getAttributeValue(null, "created");
                            if (timeStr != null) {
                                try {
                                    this.createdTime = dateFormat.parse(timeStr).getTime();
                                }
                                catch (ParseException e) {
                                    this.createdTime = now;
                                }
                            } else {
                                this.createdTime = now;
                            }
                            timeStr = pinsX.getAttributeValue(null, "updated");
                            if (timeStr != null) {
                                try {
                                    this.updatedTime = dateFormat.parse(timeStr).getTime();
                                }
                                catch (ParseException e) {
                                    this.updatedTime = this.createdTime;
                                }
                            } else {
                                this.updatedTime = this.createdTime;
                            }
                        } else if (pinsX.getName().equals("ca")) {
                            // The PinnedCa constructor consumes events up to this entry's </ca>,
                            // so the next() below steps past it.
                            PinnedCa pinnedCa = new PinnedCa(pinsX);
                            this.mergePinSet(pinnedCa);
                        }
                    }

                    pinsX.next();
                }
            }
            catch (XmlPullParserException e) {
                TraceLog.recordExceptionDetail("hs/FetchUtils", "XML error: " + e, e, false);
            } catch (Throwable t) {
                TraceLog.recordExceptionDetail("hs/FetchUtils", "Other XML error: " + t, t, false);
            }
        }
    }

    public final synchronized int remove(String name) {
        PinnedCa pinSet = (PinnedCa) this.pinSets.remove(name);
        int removed = (pinSet == null) ? 0 : 1;
        // The file is rewritten only when an entry was actually removed. The return value is 1 or
        // 0.
        if (removed > 0) {
            this.updatedTime = System.currentTimeMillis();
            int bytesSaved = this.saveToFile();
        }

        return removed;
    }

    /**
     * Return the number of pin sets in this store.
     */
    public final synchronized int size() {
        return pinSets.size();
    }


    /**
     * Generate a JSON string for this instance.
     *
     * @param pretty if true, generate a 'pretty print' string with \n and indentation markers
     */
    public final synchronized String toJsonString(boolean pretty) {
        JSONObject  instJ = new JSONObject();

        try {
            String createdTimeStr = dateFormat.format2(new Date(this.createdTime));
            String updatedTimeStr = dateFormat.format2(new Date(this.updatedTime));

            instJ.put("created", createdTimeStr);
            instJ.put("updated", updatedTimeStr);

            JSONArray  certs = new JSONArray();
            for (Map.Entry entry : (Set<Map.Entry>) this.pinSets.entrySet()) {
                PinnedCa caInst = (PinnedCa) entry.getValue();
                certs.put(caInst.toJson());
            }

            instJ.put("pins", certs);
            // toString(2) indents nested values by two spaces.
            return pretty ? instJ.toString(2) : instJ.toString();
        } catch (JSONException e) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "JSON error: " + e, e, false);
            return "{}";
        }
    }


    /**
     * Generate XML for this instance.
     */
    public final synchronized String toXmlString() {
        StringWriter    fileWriter = new StringWriter(8192);
        XmlSerializer   xser       = Xml.newSerializer();

        try {
            xser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xser.setOutput(fileWriter);
            xser.startDocument("UTF-8", true);
            xser.startTag(null, "certificates");            // <certificates>

            // Zero times are omitted. load then substitutes the current time for a missing created
            // time.
            if (this.createdTime != 0) {
                Date createdDate = new Date(this.createdTime);
                xser.attribute(null, "created", dateFormat.format2(createdDate));
            }

            if (this.updatedTime != 0) {
                Date updatedDate = new Date(this.updatedTime);
                xser.attribute(null, "updated", dateFormat.format2(updatedDate));
            }

            for (Map.Entry entry : (Set<Map.Entry>) this.pinSets.entrySet()) {
                PinnedCa caInst = (PinnedCa) entry.getValue();
                caInst.writeXml(xser);
            }

            xser.endTag(null, "certificates");              // </certificates>
            xser.flush();
            xser.endDocument();
        }
        catch (Throwable t) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "Exception serializing KeyPinSet object: " + t, t, false);
            // On failure the output is replaced by an empty root element, so partial XML is never
            // returned.
            fileWriter = new StringWriter(32);
            fileWriter.write("<certificates/>");
        }

        return fileWriter.toString();
    }

    /**
     * Add/Update a PinnedCa instance to this store.
     * <p>
     * Iff the instance is not already present, add it to the 'pinSets' collection.
     * Iff it is present but different from the given instance, update its 'updatedTime',
     * 'source' and 'hashes' from the given instance.
     * Iff it is present and deemed "equal" to the given instance (i.e.. has the
     * same pin set), change nothing and return a -3.
     * <p>
     * Iff any changes are made, update the updatedTime and then write the store back to
     * its local file -- via saveToFile().
     *
     * @param pinnedCa the instance to add/update from its CN and values
     * @return the result of the saveToFile() call; -3 if no change to the store; or -1 if the instance is invalid
     */
    public final synchronized int addOrUpdate(PinnedCa pinnedCa) {
        // Returns the byte count from saveToFile (0 if writing failed), -3 when nothing changed,
        // or -1 for an invalid instance. Since equals ignores times and source, a change only to
        // those is reported as -3 and not stored.
        int status = -1;

        if (pinnedCa.isValid()) {
            PinnedCa existing = (PinnedCa)this.pinSets.get(pinnedCa.getName());
            boolean wrote = false;

            if (existing == null) {
                this.pinSets.put(pinnedCa.getName(), pinnedCa);
                wrote = true;
            } else if (existing.equals(pinnedCa)) {
                status = -3;            // any console user should be told that no change took place
            } else {
                existing.copyFrom(pinnedCa);
                wrote = true;
            }

            if (wrote) {
                this.updatedTime = System.currentTimeMillis();
                status = saveToFile();
            }
        }

        return status;
    }

    /**
     * Write this object out to a newly-opened FileOutputStream for "internal storage".
     * Any error while writing is logged and the stream is closed.
     *
     * @param fos the open, write-mode stream to write the data to
     * @return the number of bytes written; 0 on error
     */
    synchronized public final int writeTo(FileOutputStream fos, int storageMethod) {
        // The stream is always closed here, even after an error. Returns the UTF-8 byte count, or
        // 0 on failure.
        int  bytesWritten = 0;

        if (fos != null) {
            try {
                // SYSTEMFILE_JSON gives indented JSON; any other value gives XML.
                String    result      = (storageMethod == SYSTEMFILE_JSON) ? this.toJsonString(true) : this.toXmlString();
                byte[]    utf8        = result.getBytes(ShellApplication.UTF8_CHARSET);

                fos.write(utf8, 0, utf8.length);
                bytesWritten = utf8.length;
            }
            catch (Throwable t) {
                TraceLog.recordExceptionDetail("hs/FetchUtils", "Error writing KeyPinSet to file: " + t, t, false);
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException e2) {    // not much to be done about this, is there?
                    }
                }
            }
        }
        return bytesWritten;
    }

    /**
     * Open and write out to this "internal storage".
     * The local file is simply overwritten.
     */
    public final int saveToFile() {
        int  bytesWritten = 0;

        try {
            // MODE_PRIVATE truncates and overwrites the file. The store is always saved as XML
            // because load reads only XML.
            FileOutputStream fos = this.context.openFileOutput("certificates.xml", Context.MODE_PRIVATE);
            bytesWritten = writeTo(fos, SYSTEMFILE_XML);
            TraceLog.info("hs/FetchUtils", "Wrote " + bytesWritten + " bytes to certificates.xml in local storage");
        }
        catch(Throwable t) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "Error creating local file: " + t, t, false);
        }

        return bytesWritten;
    }

    private static final int SYSTEMFILE_JSON    = 1;
    private static final int SYSTEMFILE_XML     = 0;

    /**
     * These codes are what sourceName and sourceCode translate to and from the XML "source"
     * attribute.
     */
    public static final int SOURCE_RES          = 0;
    public static final int SOURCE_CP           = 1;
    public static final int SOURCE_SERVER       = 2;
    public static final int SOURCE_TOFU         = 3;
    public static final int SOURCE_UNKNOWN      = 4;

    public static final int HASPINNED_VALID     = 0;
    public static final int HASPINNED_BADKEY    = 1;
    public static final int HASPINNED_NOTRECOG  = 2;
}
