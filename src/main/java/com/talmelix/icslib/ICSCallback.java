package com.talmelix.icslib;

/**
 * Implemented by the host app and registered with ICS.setICSCallback. The library asks it about the
 * account and hands it events, reports and purchase requests.
 */
public interface ICSCallback {
    boolean isAuthenticated();
    String getAccountId();
    String getAccountJson();
    String getNeighborSpoofGuid();

    void addCallerEvent(String displayString, String event);
    void addCallerEvent(String displayString, String event, String content, String callEventId);
    boolean reportCallerEvent();
    void reportCustomEvent(String key, String value);
    boolean reportMdn(String number, long licenseFeatures, String sourceOfTruth, String reportType, String tncat);
    boolean reportMdnBlocked(String number, long licenseFeatures, String category, String sourceOfTruth);
    boolean reportMdnUnBlocked(String number, long licenseFeatures, String sourceOfTruth);
    boolean reportMdnNotSpam(String number, long licenseFeatures, String sourceOfTruth);
    boolean reportMdnUndoNotSpam(String number, long licenseFeatures, String mdn, String sourceOfTruth);

    void setupAlsParameters();
    void updateFcmToken();
    void setMarketingNotifications(boolean enabled);
    void enableNeighborSpoof();
    void disableNeighborSpoof();

    void showAccountStatus();
    void showPurchasePage();
    void startFreemium();
    void startPurchase();
    void updateRequired();
    void authorizationRequired();
}
