/*
 * Holds one NIDB record as read from the Firebase realtime database. Its short public fields match
 * the stored keys, and the no-argument constructor lets Firebase build the object.
 * getNidbSpamCategory turns the category code into a display label.
 */
package com.talmelix.icslib;

/**
 * Class represents a NIDB entry in the Firebase realtime database.
 */
public class FirebaseNidbEntry {
    /**
     * Every field starts as an empty string, and the four-argument constructor also turns null
     * arguments into empty strings.
     */
    public String c      = "";
    public String cr     = "";
    public String l      = "";
    public String r      = "";

    public FirebaseNidbEntry() {}

    public FirebaseNidbEntry(String category, String carrier, String location, String reason) {
        this.c = category == null ? "" : category;
        this.cr = carrier == null ? "" : carrier;
        this.l = location == null ? "" : location;
        this.r = reason == null ? "" : reason;
    }
    /** gets category of spam record from nidb from firebase */
    public String getC() {
        return c;
    }

    public String getCr() {
        return cr;
    }

    public String getL() {
        return l;
    }

    public String getR() {
        return r;
    }
    /**
     * Gets NIDB category and returns it as an NIDB spam category
     */
    public String getNidbSpamCategory() {
        // Comparisons ignore case, so "SCAM" gives "scammer". "robo", "tele" and any other code,
        // including an empty one, all give "non-compliant robocaller".
        if(c.equalsIgnoreCase("scam")) { return "scammer"; }
        if(c.equalsIgnoreCase("spam")) { return "spammer"; }
        if(c.equalsIgnoreCase("spoo")) { return "spoofer"; }
        if(c.equalsIgnoreCase("robo")) { return "non-compliant robocaller"; }
        if(c.equalsIgnoreCase("tele")) { return "non-compliant robocaller"; }
        return "non-compliant robocaller";
    }
}
