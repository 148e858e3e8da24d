/*
 * Chooses a device ID implementation by DeviceIDType. Type3PP is the only constant, so getDeviceId
 * and getDeviceGuid hand off to DeviceId3PP, and initDeviceId always forwards to it.
 */
package com.ebay.android.frlib.deviceid;

import android.content.Context;

import java.security.InvalidParameterException;

/**
 * A class to get device ID. A simple mediator class.
 *
 */
public class DeviceId {
    private static final String TAG = DeviceId.class.getName();

    public enum DeviceIDType {
        Type3PP
    }

    public static byte[] getDeviceId(Context context, DeviceIDType method) {
        switch(method) {
            case Type3PP:
                 return DeviceId3PP.getDeviceId(context);
        }
        // Reached only by a constant with no case above; a null method throws NullPointerException
        // at the switch instead.
        throw new InvalidParameterException("Unsupported device ID method type " + method.toString());
    }

    public static void initDeviceId(Context context) {
        DeviceId3PP.initDeviceId(context);
    }

    /**
     * Unlike getDeviceId, this needs no Context.
     */
    public static String getDeviceGuid(DeviceIDType method) {
        switch(method) {
            case Type3PP:
                 return DeviceId3PP.getDeviceGuid();
        }
        throw new InvalidParameterException("Unsupported device ID method type " + method.toString());
    }
}
