/*
 * Fetches and caches the device configuration, and builds the intent that starts UploadService.
 * configureDevice() starts a thread that requests device info and writes it as JSON to .configv2
 * in the data directory, then reads that cache and applies the settings; readCachedConfig() and
 * hasCachedConfig() use the same path. The setters fill one UploadIntentModel in any order, and
 * buildIntent() serializes it into the intent's "serialized" extra.
 */
package com.norratia.android.upload;

import android.content.Intent;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.UploadService;
import com.norratia.android.server.client.api.DeviceConfigClient;
import com.norratia.android.server.model.sdk.DeviceConfigModel;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;
import sdk.shared.res.util.ResourceLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UploadBuilder {

    /**
     * There is one model per builder; each setter overwrites its field and returns this for
     * chaining.
     */
    private UploadIntentModel uploadModel;

    public UploadBuilder() {
        uploadModel = new UploadIntentModel();
    }

    public static void configureDevice() {
        // The latch is counted down only after a non-null response has been written, so a failed
        // fetch never releases the waiting caller early.
        final CountDownLatch configCheck = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    DeviceInfoBuilderModel configModel = DeviceConfigClient.requestDeviceInfo();
                    if (configModel != null) {
                        // Each successful response overwrites the cache, so a later call reads the
                        // newest copy.
                        FileWriter fw = new FileWriter(ResourceLookup.getDataDirectory() + "/.configv2");
                        try {
                            fw.write(new Gson().toJson(configModel));
                        } finally {
                            fw.close();
                        }
                        Norratia.Logger.info("Successfully cached device configuration response.");
                        configCheck.countDown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        Norratia.Logger.info("Attempting to get cached device configuration...");
        // Without a cached copy, wait a while for the server response
        if (!hasCachedConfig()) {
            try {
                // The wait ends at the countdown or after 5 seconds, whichever comes first. If the
                // fetch fails, the full 5 seconds pass.
                configCheck.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // This is null when nothing was cached in time or the file cannot be read or parsed; in
        // that case no settings are applied.
        DeviceInfoBuilderModel dim = readCachedConfig();
        if (dim != null) {
            DeviceConfigModel dc = dim.build();
            Norratia.Logger.info("Device configured!");
            DeviceSettings.apply(dc);
        } else {
            Norratia.Logger.info("Unable to get cached device configuration. Falling back to configuration list.");
        }
    }

    public static DeviceInfoBuilderModel readCachedConfig() {
        DeviceInfoBuilderModel result = null;

        try {
            if (hasCachedConfig()) {
                BufferedReader reader = new BufferedReader(new FileReader(ResourceLookup.getDataDirectory() + "/.configv2"));
                StringBuilder response = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which suits the compact single-line
                        // JSON that Gson writes above.
                        response.append(line);
                    }
                } finally {
                    reader.close();
                }
                Gson gson = new Gson();
                result = gson.fromJson(response.toString(), DeviceInfoBuilderModel.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean hasCachedConfig() {
        File cachedConfig = new File(ResourceLookup.getDataDirectory() + "/.configv2");
        return cachedConfig.exists();
    }


    public UploadBuilder setUserTitle(String userTitle) {
        this.uploadModel.user_title = userTitle;
        return this;
    }

    public UploadBuilder setVoiceEnabled(boolean voiceEnabled) {
        this.uploadModel.voice_enabled = voiceEnabled;
        return this;
    }

    public UploadBuilder addShare(ShareModel share) {
        // The share list is created on the first addShare call, so it stays null if no share is
        // added.
        if (this.uploadModel.shares == null) {
            this.uploadModel.shares = new ArrayList<ShareModel>();
        }

        this.uploadModel.shares.add(share);
        return this;
    }

    public UploadBuilder setMetadata(List<VideoMetadataModel> metadata) {
        this.uploadModel.metadata = metadata;
        return this;
    }

    public UploadBuilder setVideoDirectory(String videoDirectory) {
        this.uploadModel.video_directory = videoDirectory;
        return this;
    }

    public UploadBuilder setLocalId(String localId) {
        this.uploadModel.local_id = localId;
        return this;
    }

    public UploadBuilder setServerId(String serverId) {
        this.uploadModel.server_id = serverId;
        return this;
    }

    public UploadBuilder setReshare(boolean isReshare) {
        this.uploadModel.is_reshare = isReshare;
        return this;
    }

    public UploadBuilder setVideoHash(String hash) {
        this.uploadModel.video_hash = hash;
        return this;
    }

    public UploadBuilder setTampered(boolean tampered) {
        this.uploadModel.tampered = tampered;
        return this;
    }

    public Intent buildIntent() {
        // The intent targets UploadService through the SDK's stored context, and the whole model
        // travels as one JSON string.
        Intent intent = new Intent(SdkState.getContext(), UploadService.class);
        intent.putExtra("serialized", new Gson().toJson(this.uploadModel));
        return intent;
    }
}
