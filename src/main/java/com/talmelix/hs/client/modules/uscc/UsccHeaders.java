package com.talmelix.hs.client.modules.uscc;

import android.content.Context;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

/**
 * Builds the HTTP headers for USCC requests.
 *
 */
public abstract class UsccHeaders
{
    // ----------------------------------------------------------------------
    // TRACING
    // ----------------------------------------------------------------------

    private static final boolean tracing = Constants.TRACING;

    // ----------------------------------------------------------------------
    // IMPLEMENTATION
    // ----------------------------------------------------------------------

    /**
     * Add extra headers for USCC HTTP requests. Adds the standard handset headers then adds
     * headers applicable specifically to the USCC backend.
     *
     * @param context       The context.
     * @param inputList     The headers to extend.
     * @return              A set of headers.
     */
    public static FetchUtils.ExtendedHeader addUsccHeaders(Context context, FetchUtils.ExtendedHeader inputList) {
        // Each ExtendedHeader wraps the previous one, so these three are added on top of the
        // standard handset headers in this order.
        FetchUtils.ExtendedHeader res = FetchUtils.addHandsetHeaders(context, inputList);
        res = new FetchUtils.ExtendedHeader("x-ceq-mdn", AuthUtils.getVerifiedMdn(context), res);
        // Concatenating with "" turns the value into a string. A null id becomes the text "null".
        res = new FetchUtils.ExtendedHeader("x-ceq-auth", "" + UsccModule.getAuthenticationTypeValue(), res);
        res = new FetchUtils.ExtendedHeader("x-ceq-uhid", "" + PhoneUtils.getAndroidId(context), res);
        return res;
    }
}
