/*
 * Holds four boolean resource IDs, one per tracing stage, at consecutive entries 0 to 3 of type
 * byte 0x05.
 */
package com.talmelix.ecid.usccapp;

public final class R$bool {

    public static int ICS_DEV_TRACING_ENABLED = 0x7f050000;

    public static int ICS_PROD_TRACING_ENABLED = 0x7f050001;

    public static int ICS_QA_TRACING_ENABLED = 0x7f050002;

    public static int ICS_STAGE_TRACING_ENABLED = 0x7f050003;

    private R$bool() {
    }
}
