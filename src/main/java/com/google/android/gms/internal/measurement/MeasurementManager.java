/*
 * Measurement client whose public calls each wrap a task and queue it on one single-thread
 * executor. Tasks therefore run in call order, with initialisation first. A RemoteException from a
 * task goes to handleRemoteException, which logs it and may queue a health-log task or shut the
 * executor down.
 */
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The measurement client: runs its tasks one after another against the measurement service.
 */
public class MeasurementManager {

    static final String TAG = "MeasurementManager";

    /** The version of the service this client was built with. */
    private static final int LOCAL_SERVICE_VERSION = 1;

    /**
     * One worker thread keeps tasks strictly ordered; once it is shut down it accepts nothing
     * more.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    Map<String, Object> eventListeners;
    MeasurementService measurementService;

    /**
     * Creates the client and initialises it with the app's origin and name.
     */
    public MeasurementManager(Context context, String origin, String name, Bundle state) {
        // Queued first, so every later call on this object runs after initialisation has been
        // attempted.
        execute(new InitializeClientTask(this, context, origin, name, state));
    }

    /** Reports the screen the user is on. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        execute(new SetScreenTask(this, activity, screenName, screenClass));
    }

    /** Logs health data of the client at the given level. */
    public void logHealthData(int level, String message, Object data1, Object data2, Object data3) {
        execute(new HealthLogTask(this, false, level, message, data1, data2, data3));
    }

    MeasurementService connectService(Context context) {
        return new MeasurementServiceStandIn();
    }

    static boolean checkOriginAndName(MeasurementManager client, String origin, String name) {
        return origin != null && name != null;
    }

    static int getLocalServiceVersion(Context context) {
        return LOCAL_SERVICE_VERSION;
    }

    static int getRemoteServiceVersion(Context context) {
        return MeasurementServiceStandIn.VERSION;
    }

    /**
     * A failed service call is logged; where logHealth is set it is also sent to the service as
     * level-5 health data. Where failedInit is set the client stops running tasks.
     */
    static void handleRemoteException(MeasurementManager client, Exception exception, boolean failedInit, boolean logHealth) {
        // shutdownNow also drops tasks still queued, so calls made after a failed initialisation
        // are lost.
        if (failedInit) {
            client.executor.shutdownNow();
        }
        Log.w(TAG, "Error with data collection. Data lost.", exception);
        if (logHealth) {
            // Queued as a new task on the same executor; if failedInit shut it down just above,
            // execute returns without queuing and the report is skipped.
            client.logHealthData(5, "Error with data collection. Data lost.", exception, null, null);
        }
    }

    private void execute(final BaseTask task) {
        // Returning here avoids the RejectedExecutionException a shut-down executor throws on
        // execute.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RemoteException e) {
                    // Only RemoteException is caught, and failedInit is passed as false, so a
                    // failed ordinary task never stops the client.
                    handleRemoteException(MeasurementManager.this, e, false, task.logFailure);
                }
            }
        });
    }

    abstract class BaseTask {
        /** Handed to the service, which reports the outcome of the call through it. */
        final Bundle callback = new Bundle();
        /** Whether a failure of this task is sent to the service as health data. */
        final boolean logFailure;

        /**
         * Tasks built without a flag have their failures reported to the service as health data.
         */
        BaseTask() {
            this(true);
        }

        BaseTask(boolean logFailure) {
            this.logFailure = logFailure;
        }

        abstract void run() throws RemoteException;
    }
}
