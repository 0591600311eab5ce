/*
 * Changes one account field on a background thread and reports the result to a listener on the UI
 * thread. The constructor fixes which field is changed. Execute takes the old value, then the new
 * value. doInBackground picks the server call by field type and stores the new value. When the
 * response status equals the OK code, onPostExecute passes that stored value to onFieldUpdated;
 * otherwise it calls onFieldUpdateFailed with the response status, or with null.
 */
package com.norratia.android.ui.task;

import android.os.AsyncTask;

import com.norratia.android.server.client.api.AccountApi;
import com.norratia.android.server.client.api.ProfileApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class AccountFieldUpdateTask extends AsyncTask<String, Void, GenericResponseModel<?>> {

    public interface FieldUpdateListener {
        public void onFieldUpdated(AccountFieldUpdateTask task, String value);
        public void onFieldUpdateFailed(AccountFieldUpdateTask task, StatusModel status);
    }

    public enum FieldType {
        EMAIL,
        PASSWORD,
        TAGLINE,
    }

    private FieldUpdateListener listener;
    /**
     * Public and not final, so a listener can read from the task it receives which field was
     * changed.
     */
    public FieldType fieldType;
    private String value = null;

    public AccountFieldUpdateTask(FieldUpdateListener listener, FieldType type) {
        this.listener = listener;
        fieldType = type;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(String... params) {
        final String oldValue = params[0];
        // Stored so onPostExecute can hand the new value to onFieldUpdated on success.
        value = params[1];

        switch (fieldType) {
        case EMAIL:
            return AccountApi.changeEmail(oldValue, value);
        case PASSWORD:
            return ProfileApi.changePassword(oldValue, this.value);
        case TAGLINE:
            // A tagline update sends only the new value, but params[0] and params[1] are both read
            // above, so execute still needs two arguments.
            return ProfileApi.updateTagline(value);
        default:
            return null;
        }
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> result) {
        if (listener != null) {
            if (result != null && result.status != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onFieldUpdated(this, value);
            } else if (result != null) {
                listener.onFieldUpdateFailed(this, result.status);
            } else {
                // A null result also reaches the failure callback, with a null status, so
                // listeners must accept a null status.
                listener.onFieldUpdateFailed(this, null);
            }
        }
    }
}
