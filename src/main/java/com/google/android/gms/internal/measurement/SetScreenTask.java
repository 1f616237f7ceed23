/*
 * Forwards a screen change to the measurement service when the base task runs it: the activity,
 * wrapped with ObjectWrapper, plus the screen name, the screen class and this task's callback.
 */
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

final class SetScreenTask
extends MeasurementManager.BaseTask {
    private final Activity activity;
    private final String screenClass;
    private final String screenName;
    private final MeasurementManager client;

    SetScreenTask(MeasurementManager client, Activity activity, String screenName, String screenClass) {
        client.super();
        this.client = client;
        this.activity = activity;
        this.screenName = screenName;
        this.screenClass = screenClass;
    }

    @Override
    final void run() throws RemoteException {
        // Uses the service that InitializeClientTask stored on the client.
        this.client.measurementService.setCurrentScreen(ObjectWrapper.wrap(this.activity), this.screenName, this.screenClass, this.callback);
    }
}
