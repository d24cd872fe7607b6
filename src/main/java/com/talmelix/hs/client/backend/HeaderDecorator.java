package com.talmelix.hs.client.backend;

import android.content.Context;

import com.talmelix.hs.client.utils.FetchUtils;

/**
 * Interface for decorating HSA headers.
 *
 */
public interface HeaderDecorator
{
    /** returns TRUE if should decorate. */
    public boolean isEnabled(Context ctx);

    /** decorate the current header. */
    public FetchUtils.ExtendedHeader decorateHeader(Context ctx,
                                                    FetchUtils.ExtendedHeader eh);
}
