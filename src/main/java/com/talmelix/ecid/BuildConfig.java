package com.talmelix.ecid;

import java.util.HashMap;

public abstract class BuildConfig {
    public static final String[] moduleClassNames = new String[]{"com.talmelix.hs.client.modules.uscc.UsccModule"};
    public static final HashMap featureFlags = new HashMap<String, String>() {{
        put("enable-standalone-modules", "true");
        put("enable-content-package-cron", "false");
        put("enable-content-auto-update", "false");
        put("enable-content-bzip2", "true");
        put("enable-warm-socket-protocol", "false");
        put("enable-notification-vibration", "true");
        put("java-fetch", "true");
        put("gba-fetch", "false");
        put("enable-unified-fetching", "false");
        put("enable-sms-send", "false");
        put("enable-reliable-bootup-detection", "false");
        put("enable-geolocation", "false");
        put("enable-html5-storage", "false");
        put("allow-external-https-only", "true");
        put("pictureme-large-picture", "false");
        put("can-delete-cache-sync-url", "true");
        put("use-imsi-for-username", "false");
        put("enable-sip-protocol", "false");
        put("enable-my-package-replaced", "false");
        put("enable-oem-request-recovery", "false");
        put("crash-on-call", "false");
        put("spoof-ovc", "false");
        put("return-cnam15", "false");
        put("spoof-nidb", "false");
        put("truncate-leading-one", "false");
        put("append-leading-zeroes", "false");
        put("test-onboard-sms-lookup", "false");
        put("enable-oem-test-apk", "false");
        put("tuple-correction", "false");
        put("test-device-username-unknown", "false");
        put("app-remote-debugging-enabled", "false");
        put("wide-max-aspect", "false");
        put("overwrite-ssl-protocol-version", "false");
    }};


}
