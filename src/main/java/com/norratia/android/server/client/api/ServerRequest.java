/*
 * Every API call in the SDK passes through execute. get and send turn an optional body into JSON,
 * and upload streams a file. execute opens the connection, adds the token, key and device id
 * headers, and writes the body. It then reads the reply from the normal or error stream and parses
 * it as GenericResponseModel<T>. Callers can count on a non-null result always having a non-null
 * status.
 */
package com.norratia.android.server.client.api;

import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.share.NorratiaAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * The one way the SDK talks to the API server at SdkState.getServerUrl(). Every request carries
 * the stored auth token, the developer key and this device's id; the JSON answer is read into a
 * GenericResponseModel. Any failure (no server address, no connection, an answer that is not the
 * server's JSON) gives null.
 */
public final class ServerRequest {

    private ServerRequest() {
    }

    public static <T> GenericResponseModel<T> get(String path, Class<T> type) {
        return send("GET", path, null, type);
    }

    public static <T> GenericResponseModel<T> send(String method, String path, Object body, Class<T> type) {
        // A null body sends no payload and no Content-Type header. Any other object, such as a map
        // or a list of ShareModel, becomes UTF-8 JSON.
        byte[] data = body != null ? new Gson().toJson(body).getBytes(Charset.forName("UTF-8")) : null;
        return execute(method, path, data, null, 0, 0, null, type);
    }

    /**
     * PUTs the file as the raw request body, reporting offset plus the bytes sent so far out of
     * total.
     */
    static <T> GenericResponseModel<T> upload(String path, File file, long offset, long total, UploadApi.ProgressListener listener, Class<T> type) {
        // The offset lets several files report as one progress bar: UploadApi passes 0 for the
        // video and the video's length for the voice track.
        return execute("PUT", path, null, file, offset, total, listener, type);
    }

    /**
     * Encodes one path segment or query value.
     */
    static String encode(String value) {
        try {
            // URLEncoder uses form encoding and writes spaces as "+". A literal "+" has already
            // become %2B, so the replace changes only spaces; for example, "a b+c" becomes
            // "a%20b%2Bc". Null becomes the empty string.
            return URLEncoder.encode(value != null ? value : "", "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    private static <T> GenericResponseModel<T> execute(String method, String path, byte[] data, File file, long offset, long total, UploadApi.ProgressListener listener, Class<T> type) {
        String server = SdkState.getServerUrl();
        // A path that begins with "http" is taken as an absolute URL and needs no server address.
        if (server == null && !path.startsWith("http")) {
            Norratia.Logger.warn("No API server address is set; " + method + " " + path + " not sent.");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // A relative path is appended to the server address as it is, so the two must meet
            // with exactly one slash.
            connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : server + path).openConnection();
            connection.setRequestMethod(method);
            // The connection must open within 15 seconds, and each read may wait up to 60 seconds.
            // A timeout throws and ends in the catch below, which gives null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            String token = NorratiaAccount.getAuthToken();
            if (token != null) {
                connection.setRequestProperty("X-Auth-Token", token);
            }
            if (SdkState.getDevKey() != null) {
                connection.setRequestProperty("X-Sdk-Key", SdkState.getDevKey());
            }
            // Without a context there is no device id, and the header is left out.
            String deviceId = SdkState.getContext() == null ? null
                    : Settings.Secure.getString(SdkState.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId != null) {
                connection.setRequestProperty("X-Device-Id", deviceId);
            }
            // JSON bodies and file bodies never come together: send passes no file, and upload
            // passes no data.
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            } else if (file != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // A fixed length lets the connection stream the file rather than buffer all of it
                // to learn its size.
                connection.setFixedLengthStreamingMode(file.length());
                OutputStream out = connection.getOutputStream();
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                int n;
                try {
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        sent += n;
                        if (listener != null) {
                            // Progress is reported after each chunk of up to 64 KiB. For example,
                            // a 150 KiB file sent alone, with every read filling the buffer,
                            // reports 64, 128 and then 150 KiB.
                            listener.onProgress(offset + sent, total);
                        }
                    }
                } finally {
                    in.close();
                }
                out.close();
            }
            // An error status still carries the server's JSON, which names the failure.
            int code = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The error stream can be null when the server sent no body.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The TypeToken rebuilds GenericResponseModel<T> at run time, so response is parsed
            // into the given class rather than a generic map.
            GenericResponseModel<T> result = new Gson().fromJson(answer.toString("UTF-8"),
                    TypeToken.getParameterized(GenericResponseModel.class, type).getType());
            // An empty answer or one that is not an envelope parses to null or to a model without
            // a status. Both become null, so callers can test status without a null check.
            return result != null && result.status != null ? result : null;
        } catch (Exception e) {
            // Any exception, such as a malformed URL, a broken connection or bad JSON, is logged
            // here and turned into null.
            Norratia.Logger.warn("Request " + method + " " + path + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting runs on every path, including the early return above.
                connection.disconnect();
            }
        }
    }
}
