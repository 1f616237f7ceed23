/*
 * The Builder takes no settings, and build always returns an empty request.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request: it carries nothing.
 */
public class AdRequest {

    /** The error code of a load that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
