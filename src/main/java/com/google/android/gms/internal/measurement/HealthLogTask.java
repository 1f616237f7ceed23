/*
 * Sends a health-log entry to the client's measurement service when the base task runs it: a
 * message plus three arbitrary objects, each wrapped with ObjectWrapper for the remote call.
 */
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

final class HealthLogTask
extends MeasurementManager.BaseTask {
    private final Object data1;
    private final Object data2;
    private final Object data3;
    private final int level;
    private final MeasurementManager client;
    private final String message;

    /**
     * The boolean flag is ignored, and the base task is always built with false.
     */
    HealthLogTask(MeasurementManager client, boolean flag, int level, String message, Object data1, Object data2, Object data3) {
        client.super(false);
        this.client = client;
        // always 5; the int argument is not used
        this.level = 5;
        this.message = message;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
    }

    @Override
    final void run() throws RemoteException {
        this.client.measurementService.logHealthData(this.level, this.message, ObjectWrapper.wrap(this.data1), ObjectWrapper.wrap(this.data2), ObjectWrapper.wrap(this.data3));
    }
}
