package com.talmelix.icslib;

/**
 * Process-start work for ICS.init: loads the city/state table from the last downloaded city-id
 * file, so lookups work before the next Firebase sync.
 */
public class IcsInitializer {
    private static final IcsInitializer instance = new IcsInitializer();

    public static IcsInitializer getInstance() {
        return instance;
    }

    public void initialize(android.content.Context context) {
        CityIdCache.getInstance().reload(context);
    }
}
