/*
 * Immutable group of values the client hands to MeasurementService.initialize: its own version and
 * the service's version, whether the local service is newer, identifying strings and a saved state
 * Bundle.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * What the client sends the service when it initialises.
 */
public class InitializationParams {

    public final long clientVersion;
    public final long serviceVersion;
    public final boolean localServiceNewer;
    public final String tag;
    public final String origin;
    public final String name;
    public final Bundle state;

    /**
     * Package-private, so only code in the measurement package builds these.
     */
    InitializationParams(long clientVersion, long serviceVersion, boolean localServiceNewer, String tag, String origin, String name, Bundle state) {
        this.clientVersion = clientVersion;
        this.serviceVersion = serviceVersion;
        this.localServiceNewer = localServiceNewer;
        this.tag = tag;
        this.origin = origin;
        this.name = name;
        this.state = state;
    }
}
