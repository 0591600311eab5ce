/*
 * Copies the voice overlay flag from a device configuration model into the shared SdkState; a null
 * config throws NullPointerException.
 */
package com.norratia.android.upload;

import com.norratia.android.SdkState;
import com.norratia.android.server.model.sdk.DeviceConfigModel;

/**
 * Applies this device's configuration to the SDK's settings: whether the device can record a
 * voice overlay.
 */
public final class DeviceSettings {
    private DeviceSettings() {
    }

    public static void apply(DeviceConfigModel config) {
        SdkState.setVoiceOverlaySupported(config.voice_overlay_supported);
    }
}
