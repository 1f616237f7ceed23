/*
 * Connects a MeasurementManager to its measurement service and sends the initialization request.
 * It resets the client's event-listener map and stores the connected service on the client, where
 * other tasks read it. It then builds InitializationParams from the checked origin and name, the
 * state bundle and the local and remote service versions, and passes this task's callback. A
 * RemoteException goes to the manager's handler.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.HashMap;

final class InitializeClientTask extends MeasurementManager.BaseTask {
    private final Context context;
    private final String origin;
    private final MeasurementManager client;
    private final String name;
    private final Bundle state;

    InitializeClientTask(MeasurementManager client, Context context, String origin, String name, Bundle state) {
        client.super();
        this.client = client;
        this.context = context;
        this.origin = origin;
        this.name = name;
        this.state = state;
    }

    @Override
    public final void run() {
        try {
            client.eventListeners = new HashMap<>();
            client.measurementService = client.connectService(this.context);
            // If the connection fails, the task stops before initializing and measurementService
            // stays null.
            if (client.measurementService == null) {
                Log.w(client.TAG, "Failed to connect to measurement client.");
                return;
            }
            String checkedOrigin = null;
            String checkedName = null;
            String checkedTag = null;
            // The tag, origin and name are sent only when this check passes; otherwise all three
            // go as null.
            if (MeasurementManager.checkOriginAndName(this.client, this.origin, this.name)) {
                checkedName = this.name;
                checkedOrigin = this.origin;
                checkedTag = client.TAG;
            }
            int localMeasurementServiceVersion = MeasurementManager.getLocalServiceVersion(this.context);
            int remoteMeasurementServiceVersion = MeasurementManager.getRemoteServiceVersion(this.context);
            // The version sent is the larger of the two, and the flag is true when remote is
            // lower; for example, local 12 and remote 10 give 12 and true.
            InitializationParams initializationParams = new InitializationParams(13001L, Math.max(localMeasurementServiceVersion, remoteMeasurementServiceVersion), remoteMeasurementServiceVersion < localMeasurementServiceVersion, checkedTag, checkedOrigin, checkedName, this.state);
            client.measurementService.initialize(ObjectWrapper.wrap(this.context), initializationParams, this.callback);
        } catch (RemoteException e) {
            MeasurementManager.handleRemoteException(this.client, e, true, false);
        }
    }
}
