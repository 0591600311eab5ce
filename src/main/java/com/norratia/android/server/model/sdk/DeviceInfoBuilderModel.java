/*
 * Holds the device flag as a Boolean, so a value missing from the parsed answer stays null and is
 * told apart from false. build() maps it to the plain boolean of DeviceConfigModel.
 */
package com.norratia.android.server.model.sdk;

/**
 * The server's answer to a device configuration request, as it is cached on disk. build() turns
 * it into the configuration that DeviceSettings applies.
 */
public class DeviceInfoBuilderModel {
    public Boolean voice_overlay_supported;

    public DeviceConfigModel build() {
        DeviceConfigModel config = new DeviceConfigModel();
        // A device the server says nothing about gets no voice overlay.
        config.voice_overlay_supported = Boolean.TRUE.equals(voice_overlay_supported);
        return config;
    }
}
