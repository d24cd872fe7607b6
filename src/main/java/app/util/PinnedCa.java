package app.util;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One pinned CN with its set of accepted key hashes, a PinStore source code and created/updated
 * times in epoch milliseconds; read from and written to XML or JSON.
 */
public class PinnedCa {
    private int source;
    private String name;
    private LinkedHashSet hashes;
    private long createdTime;
    private long updatedTime;
    private static final DateParser dateFormat = new DateParser();

    /**
     * Construct an instance from parsed XML.
     *
     * @param entryX the <ca> XML element to parse
     */
    public PinnedCa(XmlPullParser entryX) {
        createdTime = 0;
        updatedTime = 0;
        source = PinStore.SOURCE_RES;
        name = null;
        hashes = new LinkedHashSet();

        try {
            // The parser is expected at the <ca> start tag. The loop returns on the matching
            // </ca>, leaving the parser on that end tag so the caller's next() moves past it.
            // Otherwise it stops at END_DOCUMENT.
            while (entryX.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (entryX.getEventType() == XmlPullParser.START_TAG) {
                    if (entryX.getName().equals("ca")) {
                        String timeStr = entryX.getAttributeValue(null, "created");

                        // A missing or unparseable created time gives 0, and updated falls back to
                        // created. An entry with neither attribute has both at 0, and writeXml
                        // then omits them.
                        if (timeStr != null) {
                            try {
                                this.createdTime = dateFormat.parse(timeStr).getTime();
                            }
                            catch (ParseException e) {
                                this.createdTime = 0;
                                this.updatedTime = this.createdTime;
                            }
                        } else {
                            this.createdTime = 0;
                            this.updatedTime = this.createdTime;
                        }

                        timeStr = entryX.getAttributeValue(null, "updated");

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

                        this.source = PinStore.sourceCode(entryX.getAttributeValue(null, "source"));
                    } else if (entryX.getName().equals("name")) {
                        // nextText leaves the parser on this element's end tag. That end tag is
                        // not "ca", so the loop continues.
                        this.name = entryX.nextText();
                    } else if (entryX.getName().equals("hash")) {
                        String hash = entryX.nextText();
                        // Empty hashes are skipped; duplicates collapse in the set, and first-seen
                        // order is kept for output.
                        if (hash != null && !hash.isEmpty()) {
                            this.hashes.add(hash);
                        }
                    }
                } else if (entryX.getEventType() == XmlPullParser.END_TAG) {
                    if (entryX.getName().equals("ca")) {
                        return;
                    }
                }
                entryX.next();
            }
        }
        catch (XmlPullParserException e) {
            TraceLog.recordError("hs/FetchUtils", "XML error: " + e);
        }
        catch (IOException e) {
            TraceLog.recordError("hs/FetchUtils", "XML error: " + e);
        }
    }

    /**
     * Construct an instance from parsed JSON.
     *
     * @param entryJ the entire JSON object to parse
     */
    public PinnedCa(JSONObject entryJ) {
        source = PinStore.SOURCE_RES;
        name = null;
        hashes = new LinkedHashSet();

        try {
            // A missing key passes "0" to the parser. On a parse failure both times become 0.
            String timeStr = entryJ.optString("created", "0");
            try {
                this.createdTime = dateFormat.parse(timeStr).getTime();
            } catch (ParseException e) {
                this.createdTime = 0;
                this.updatedTime = this.createdTime;
            }

            timeStr = entryJ.optString("updated", "0");
            try {
                this.updatedTime = dateFormat.parse(timeStr).getTime();
            } catch (ParseException e) {
                this.updatedTime = this.createdTime;
            }

            this.source = PinStore.sourceCode(entryJ.optString("source", "res"));
            // With no name the instance is invalid.
            this.name = entryJ.optString("name", null);                 // NOTE: default == null

            // "hash" must be a JSON array; a single string value gives null here and adds no
            // hashes.
            JSONArray  hashesJ = entryJ.optJSONArray("hash");
            if (hashesJ != null) {
                int  count = hashesJ.length();
                for (int i = 0; i < count; ++i) {
                    String  hash = hashesJ.getString(i);
                    if (hash != null && !hash.isEmpty()) {
                        this.hashes.add(hash);
                    }
                }
            }
        }
        catch (JSONException e) {
            TraceLog.recordError("hs/FetchUtils", "JSON error: " + e);
        }
    }

    /**
     * Construct an instance from scratch, using only a name and hash String.
     * The instance is timestamped now, as though it has been created and updated now.
     *
     * @param name the CN String to include
     * @param hash the hash String or the wildcard string "*"
     * @param source one of the PinStore SOURCE_ values
     */
    public PinnedCa(String name, String hash, int source) {
        // A null or empty name leaves name null, and a null or empty hash leaves the set empty;
        // either makes the instance invalid.
        this.source = PinStore.SOURCE_RES;
        this.name = null;
        hashes = new LinkedHashSet();
        createdTime = System.currentTimeMillis();
        updatedTime = createdTime;

        this.source = source;
        if (name != null && !name.isEmpty()) this.name = name;
        if (hash != null && !hash.isEmpty()) hashes.add(hash);
    }

    public final String getName() { return name; }

    public final int getSource() { return source; }

    public final long getUpdatedTime() { return updatedTime; }

    public final boolean hasHash(String hash) {
        return hashes.contains(hash);
    }

    /**
     * Invalid instances are skipped by PinStore merges and add/update, and writeXml writes nothing
     * for them.
     */
    public final boolean isValid() {
        return name != null && !name.isEmpty() && !hashes.isEmpty();
    }

    /**
     * Compare this instance to another for "equality" -- all the same pins for the CN.
     *
     * @param comp the PinnedCa instance to compare to
     */
    @Override
    public boolean equals(Object comp) {
        if (comp == null) return false;
        if (comp.getClass() != PinnedCa.class) return false;
        PinnedCa other = (PinnedCa) comp;

        boolean myValidity    = this.isValid();
        boolean otherValidity = other.isValid();
        // Any two invalid instances compare equal, and a valid one never equals an invalid one.
        // Times and source are not compared.
        if (!myValidity && !otherValidity) return true;     // well, they're both equally invalid

        if (myValidity && otherValidity) {
            if (!this.name.equals(other.name)) return false;
            if (this.hashes.size() != other.hashes.size()) return false;

            for (Object obj : this.hashes) {
                if (!other.hasHash((String) obj)) return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true if this instance a wildcard cert (has a valid CN and only one hash, equal to '*').
     */
    public final boolean isWildcard() {
        // Only a lone "*" accepts any key. "*" next to other hashes is just a literal entry.
        return this.isValid() && (this.hashes.size() == 1) && this.hashes.contains("*");
    }

    /**
     * Copy the source, hashes and updatedTime from 'other' to this object.
     * NOTE that it leaves the CN (name) and createdTime values alone -- they are assumed to be equal.
     *
     * @param other the instance to copy from
     */
    public final void copyFrom(PinnedCa other) {
        this.updatedTime = other.updatedTime;
        this.source = other.source;
        // The hash set is shared with 'other' afterwards, not duplicated, so later changes to
        // either show in both.
        this.hashes = other.hashes;
    }

    /**
     * Generate a JSONObject from this instance.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject  instJ = new JSONObject();

        // Zero times are still written here, unlike writeXml, which omits them.
        String createdTimeStr = dateFormat.format2(new Date(this.createdTime));
        String updatedTimeStr = dateFormat.format2(new Date(this.updatedTime));
        String sourceStr = PinStore.sourceName(source);

        instJ.put("name", this.name);
        instJ.put("created", createdTimeStr);
        instJ.put("updated", updatedTimeStr);
        instJ.put("source", sourceStr);
        instJ.put("hash", new JSONArray(this.hashes));

        return instJ;
    }

    /**
     * Write out this instance's XML to a given XmlSerializer instance.
     *
     * @param xser the XmlSerializer to write out to
     */
    public final void writeXml(XmlSerializer xser) {
        // Serializer errors are logged. A <ca> element may be left partly written.
        if (isValid()) {
            try {
                xser.startTag(null, "ca");                  // <ca>

                if (createdTime != 0) {
                    Date createdDate = new Date(createdTime);
                    xser.attribute(null, "created", dateFormat.format2(createdDate));
                }

                if (updatedTime != 0) {
                    Date updatedDate = new Date(updatedTime);
                    xser.attribute(null, "updated", dateFormat.format2(updatedDate));
                }

                xser.attribute(null, "source", PinStore.sourceName(source));

                xser.startTag(null, "name");
                xser.text(name);                            //   <name>CN</name>
                xser.endTag(null, "name");

                for (Object obj : hashes) {
                    xser.startTag(null, "hash");
                    xser.text((String) obj);                //   <hash>...</hash>
                    xser.endTag(null, "hash");
                }

                xser.endTag(null, "ca");                    // </ca>
            }
            catch (Throwable t) {
                TraceLog.recordError("hs/FetchUtils", "Exception serializing KeyPinSet object: " + t);
            }
        }
    }

    /**
     * Generate a JSON string for this instance.
     */
    @Override
    public String toString() {
        String instStr = null;

        try {
            instStr = this.toJson().toString();
        } catch (JSONException e) {
            // Falls back to an empty object when JSON building fails.
            instStr = "{}";
        }

        return instStr;
    }
}
