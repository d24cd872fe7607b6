package com.talmelix.hs.client.backend;

import android.content.Context;

import java.util.HashMap;

/**
 * Trivial string in - string out request.
 *
 */
public interface StringRequestHandler
{
    /**
     * Takes an operator name, its arguments and an untyped options map, and returns the result as
     * a string.
     */
    public String handleRequest(Context ctx, String operator, String[] args,
                                HashMap options);
}
