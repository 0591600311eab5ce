/*
 * A plain flag holder that is false unless the server's answer said true.
 */
package com.norratia.android.server.model.sdk;

/**
 * The configuration of this device, built from the server's answer by DeviceInfoBuilderModel.
 */
public class DeviceConfigModel {
    public boolean voice_overlay_supported;
}
