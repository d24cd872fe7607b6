/*
 * Holds one array resource ID; type byte 0x03 marks arrays in this table.
 */
package com.talmelix.ecid.usccapp;

public final class R$array {

    public static int permission_auto_reset_notification_times = 0x7f030000;

    private R$array() {
    }
}
