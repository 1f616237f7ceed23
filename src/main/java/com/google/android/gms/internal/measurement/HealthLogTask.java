package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

final class HealthLogTask
extends MeasurementManager.BaseTask {
    private final Object payload;
    private final Object ter1;
    private final Object ter2;
    private final int ter3;
    private final MeasurementManager client;
    private final String event;

    HealthLogTask(MeasurementManager client, boolean flag, int event, String payload, Object ter1, Object ter2, Object ter3) {
        client.super(false);
        this.client = client;
        // always 5; the int argument is not used
        this.ter3 = 5;
        // Arguments shift by one field: the String payload goes into event, and ter1, ter2, ter3
        // go into payload, ter1, ter2.
        this.event = payload;
        this.payload = ter1;
        this.ter1 = ter2;
        this.ter2 = ter3;
    }

    @Override
    final void run() throws RemoteException {
        // Each Object is wrapped with ObjectWrapper before being passed to the service.
        this.client.measurementService.logHealthData(this.ter3, this.event, ObjectWrapper.wrap(this.payload), ObjectWrapper.wrap(this.ter1), ObjectWrapper.wrap(this.ter2));
    }
}
