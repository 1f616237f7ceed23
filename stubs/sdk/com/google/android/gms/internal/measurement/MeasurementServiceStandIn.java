/*
 * Calls are appended to one shared static list under a class-wide lock, and every callback Bundle
 * is ignored. A set failNext is cleared by the call that throws, so only one call fails.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google's measurement service, which is not rebuilt here: it records each call it
 * is given, as the call's name followed by its arguments (wrapped objects unwrapped).
 * A test may set failNext so that the next call throws RemoteException.
 */
public class MeasurementServiceStandIn implements MeasurementService {

    static final int VERSION = 1;

    public static final List<List<Object>> calls = new ArrayList<>();
    public static volatile boolean failNext;

    private static synchronized void record(Object... call) throws RemoteException {
        if (failNext) {
            failNext = false;
            throw new RemoteException("measurement service failed");
        }
        calls.add(Arrays.asList(call));
    }

    @Override
    public void initialize(IObjectWrapper context, InitializationParams params, Bundle callback) throws RemoteException {
        record("initialize", ObjectWrapper.unwrap(context), params);
    }

    @Override
    public void setCurrentScreen(IObjectWrapper activity, String screenName, String screenClass, Bundle callback) throws RemoteException {
        record("setCurrentScreen", ObjectWrapper.unwrap(activity), screenName, screenClass);
    }

    @Override
    public void logHealthData(int level, String message, IObjectWrapper data1, IObjectWrapper data2, IObjectWrapper data3) throws RemoteException {
        record("logHealthData", level, message, ObjectWrapper.unwrap(data1), ObjectWrapper.unwrap(data2), ObjectWrapper.unwrap(data3));
    }
}
