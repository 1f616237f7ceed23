/*
 * The calls that the client's tasks make on the measurement service; arguments pass as
 * IObjectWrapper, two calls carry a callback Bundle, and each may throw a RemoteException that the
 * client logs.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * The measurement service the client's tasks call.
 */
public interface MeasurementService {

    void initialize(IObjectWrapper context, InitializationParams params, Bundle callback) throws RemoteException;

    void setCurrentScreen(IObjectWrapper activity, String screenName, String screenClass, Bundle callback) throws RemoteException;

    void logHealthData(int level, String message, IObjectWrapper data1, IObjectWrapper data2, IObjectWrapper data3) throws RemoteException;
}
