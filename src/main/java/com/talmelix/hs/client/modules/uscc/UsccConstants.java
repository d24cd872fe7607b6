package com.talmelix.hs.client.modules.uscc;

import java.util.EnumSet;

/**
 * Constants of the carrier module.
 */
public final class UsccConstants {
    public enum AuthenticationType
    {
        SMS(1),
        GBA(2),
        SMSLess_1_0(3),
		SMSLess_iOS(4),
		SMSLess_2_0(5),
		iOS7(6),
		Development(7),
		Automation(8),
		SMSLess_Basic(9),
		iOSBasic(10),
		AndroidQAuth(11),
		AuthAPI(14);

        AuthenticationType(long value) {
            this.mValue = value;
        }

        /**
         * This looks a constant up by its wire value, not by name or ordinal. The values are not
         * contiguous, since no constant uses 12 or 13. An unknown value throws
         * EnumConstantNotPresentException.
         */
        public static AuthenticationType valueOf(long value) {
            for (AuthenticationType t : values()) {
                if (t.getValue() == value) return t;
            }
            throw new EnumConstantNotPresentException(AuthenticationType.class, Long.toString(value));
        }

        public long getValue() {
            return (mValue);
        }

        final long mValue;
    }

    /**
     * Each constant is one bit, so a license value can hold several features at once. No constant uses
     * bit 0x0080000.
     */
    public enum LicenseFeature
    {
        CityID(     0x0000001),
        NameID(     0x0000002),
        M2M(        0x0000004),
        FNF(        0x0000008),
        SetPictureMe(   0x0000010),
        DispPictureMe(  0x0000020),
        SetPrivacy( 0x0000040),
        StateID(    0x0000080),
        ShowIcon(   0x0000100),
        CorpLiable( 0x0000200),
        DispCallScreenAd( 0x0000400),
        SMSID(      0x0000800),
        ShowUserSettings(0x0001000),
        ReputationID(0x0002000),
        BusinessID( 0x0004000),
        BlockHighRisk(0x0008000),
        BlockNuisance(0x0010000),
        PersonalBlockLists (0x0020000),
        PersonalSpamLists(0x0040000),
        NotBilled (0x0100000), // 1048576
        CloudBackup(0x0200000);// 2097152

        /**
         * Bits with no matching constant are dropped, and 0 yields an empty set. For example,
         * 0x0000003 gives {CityID, NameID} and 0x0100800 gives {SMSID, NotBilled}.
         */
        public static EnumSet<LicenseFeature> enumSetFromValue(long inputValue)
        {
            EnumSet<LicenseFeature> features = EnumSet.noneOf(LicenseFeature.class);

            for (LicenseFeature feature : LicenseFeature.values()) {
                // Does the input value contain the flagged enum value
                if ((inputValue & feature.getValue()) != 0) {
                    features.add(feature);
                }
            }

            return features;
        }

        LicenseFeature(long value) {
            this.mValue = value;
        }

        public long getValue() {
            return (mValue);
        }

        private long mValue;
    }
}
