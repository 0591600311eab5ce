/*
 * Fire-and-forget event reporting: record and the other trackers build an event name, and send
 * posts it to the server's /events path on a fresh thread.
 */
package com.norratia.android;

import com.norratia.android.server.client.api.ServerRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Records that an SDK screen was shown (event 1 is the main view opening) as an event for the API
 * server, which counts the events it is sent by name.
 */
public final class ViewEvents {
    private ViewEvents() {
    }

    public static void record(int event) {
        // For example, record(1) sends "view1".
        send("view" + event);
    }

    /**
     * Sends the named event to the API server. The callers are on the UI thread, so the request
     * runs on its own thread; an event that cannot be sent is only logged.
     */
    static void send(final String name) {
        // A new thread for every event, with no queue, so events may reach the server out of order
        // and none waits on another.
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> body = new HashMap<String, String>();
                body.put("event", name);
                GenericResponseModel<Object> result = ServerRequest.send("POST", "/events", body, Object.class);
                // A null result or any other status is logged as unsent, and the event is dropped
                // with no retry.
                if (result != null && result.status.equals(StatusModel.ERROR_CODE_OK)) {
                    Norratia.Logger.info("Event " + name + " sent.");
                } else {
                    Norratia.Logger.warn("Event " + name + " could not be sent.");
                }
            }
        }).start();
    }
}
