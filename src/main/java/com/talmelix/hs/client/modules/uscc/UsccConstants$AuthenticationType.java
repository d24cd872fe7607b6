package com.talmelix.hs.client.modules.uscc;

public enum UsccConstants$AuthenticationType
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

        UsccConstants$AuthenticationType(long value) {
            this.mValue = value;
        }

        /**
         * This looks a constant up by its wire value, not by name or ordinal. The values are not
         * contiguous, since no constant uses 12 or 13. An unknown value throws
         * EnumConstantNotPresentException.
         */
        public static UsccConstants$AuthenticationType valueOf(long value) {
            for (UsccConstants$AuthenticationType t : values()) {
                if (t.getValue() == value) return t;
            }
            throw new EnumConstantNotPresentException(UsccConstants$AuthenticationType.class, Long.toString(value));
        }

        public long getValue() {
            return (mValue);
        }

        final long mValue;
    }
