/*
 * Submits one text value for a given FieldType in the background and reports the server status
 * back together with that same FieldType, which lets the listener tell which field a status
 * belongs to.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.DeviceConfigClient;
import com.norratia.android.server.data.types.FieldType;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class KeyedRequestTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private ValidationListener listener;
    private FieldType item;

    public interface ValidationListener {
        void onResult(FieldType keyItem, StatusModel serverResult);
    }

    public KeyedRequestTask(ValidationListener listener, FieldType keyItem) {
        this.listener = listener;
        item = keyItem;
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK) && result.response == null) {
                // a successful call without a response is not reported
            } else if (result != null && result.status != null) {
                listener.onResult(item, result.status);
            } else {
                listener.onResult(item, null);
            }
        }
    }

    @Override
    protected GenericResponseModel<?> doInBackground(String... args) {
        String query = args[0];
        // An empty query makes no request and returns null, which onPostExecute reports as
        // onResult(item, null); a null query throws here.
        if (query.length() == 0) {
            return null;
        } else {
            return DeviceConfigClient.submitField(item, query);
        }
    }

}
