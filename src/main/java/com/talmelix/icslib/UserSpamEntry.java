package com.talmelix.icslib;

/**
 * A number the user marked as spam, with the label the user chose.
 */
public class UserSpamEntry {
    private final String phoneNumber;
    private final String label;

    public UserSpamEntry(String phoneNumber, String label) {
        this.phoneNumber = phoneNumber;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
