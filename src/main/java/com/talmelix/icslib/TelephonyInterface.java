package com.talmelix.icslib;

/**
 * Holds the telephony binder object that PhoneEventService obtains by reflection before Android P.
 */
public abstract class TelephonyInterface {
    public static Object asInterface(Object telephony) {
        return telephony;
    }
}
