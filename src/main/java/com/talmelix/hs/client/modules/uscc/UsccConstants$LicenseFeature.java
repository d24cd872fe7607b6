package com.talmelix.hs.client.modules.uscc;

import java.util.EnumSet;

/**
 * Each constant is one bit, so a license value can hold several features at once. No constant uses
 * bit 0x0080000.
 */
public enum UsccConstants$LicenseFeature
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
        public static EnumSet<UsccConstants$LicenseFeature> enumSetFromValue(long inputValue)
        {
            EnumSet<UsccConstants$LicenseFeature> features = EnumSet.noneOf(UsccConstants$LicenseFeature.class);

            for (UsccConstants$LicenseFeature feature : UsccConstants$LicenseFeature.values()) {
                // Does the input value contain the flagged enum value
                if ((inputValue & feature.getValue()) != 0) {
                    features.add(feature);
                }
            }

            return features;
        }

        UsccConstants$LicenseFeature(long value) {
            this.mValue = value;
        }

        public long getValue() {
            return (mValue);
        }

        private long mValue;
    }
