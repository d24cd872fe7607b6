/*
 * Supplies a HeaderDecorator whose decorateHeader hands the header chain to
 * UsccHeaders.addUsccHeaders, while isEnabled reports it as disabled.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;

import com.talmelix.hs.client.backend.HeaderDecorator;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.FetchUtils;

import app.util.TraceLog;

/**
 * A header decorator that adds the USCC-specific handset headers.
 *
 */
public class UsccHandsetHeaderBackend implements HeaderDecorator
{
    // ----------------------------------------------------------------------
    // TRACING
    // ----------------------------------------------------------------------

    private static final boolean backgroundTracing = Constants.BACKGROUND_TRACING;

    // ----------------------------------------------------------------------
    // IMPLEMENTATION
    // ----------------------------------------------------------------------

    @Override
    public boolean isEnabled(Context context)
    {
        // Returns false for every context.
        return false;
    }

    @Override
    public FetchUtils.ExtendedHeader decorateHeader(Context context, FetchUtils.ExtendedHeader inputList)
    {
        // Delegates to UsccHeaders.addUsccHeaders, which adds the standard handset headers plus
        // the x-ceq-mdn, x-ceq-auth and x-ceq-uhid headers.
        TraceLog.info("hs/shlsvc-uscc", "Adding USCC-specific handset headers");
        return UsccHeaders.addUsccHeaders(context, inputList);
    }

}
