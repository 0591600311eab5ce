/*
 * Runs on the UI thread, posted by LoadThumbnailTask, to put the decoded bitmap into the
 * fragment's thumbnail view.
 */
package com.norratia.android.ui.fragments;

import android.graphics.Bitmap;

final class ThumbnailSetter implements Runnable {
    private LoadThumbnailTask task;
    private Bitmap bitmap;

    ThumbnailSetter(LoadThumbnailTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    public void run() {
        task.fragment.thumbnail.setImageBitmap(bitmap); // set the thumbnail to the loaded thumbnail
    }
}
