package com.norratia.android.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norratia.android.core.LocalVideo;
import com.norratia.android.ui.dialogs.InvalidVideoDialog;

final class LoadThumbnailTask implements Runnable {
    final ShareFragment fragment;
    private LocalVideo video;

    LoadThumbnailTask(ShareFragment fragment, LocalVideo video) {
        this.fragment = fragment;
        this.video = video;
    }

    /**
     * This runs on a background thread. decodeFile returns null for a missing or undecodable file,
     * and that treats the whole video as invalid: the dialog is shown on the UI thread, and the
     * host activity finishes once it is dismissed.
     */
    public void run() {
        Bitmap thumbnail = BitmapFactory.decodeFile(video.getThumbnailPath()); // loads it from the specified file or returns null
        if (thumbnail != null) {
            // done loading thumbnail. queue processing of thumbnail on UI thread
            fragment.getHostActivity().runOnUiThread(new ThumbnailSetter(this, thumbnail));
        }
        else {
            // no thumbnail could be loaded, so the video is treated as invalid
            fragment.getHostActivity().runOnUiThread(new Runnable() {
                public void run() {
                    InvalidVideoDialog dialog_frag = new InvalidVideoDialog();
                    dialog_frag.show(fragment.getHostActivity().getFragmentManager(), "InvalidVideoDialogFragment");
                }
            });
        }
    }
}
