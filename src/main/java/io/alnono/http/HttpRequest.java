/*
 * Sends a form-encoded request and turns the JSON answer into a model object, reporting back on
 * the main thread. send rewrites a default-server URL to serverUrl, encodes the map in its
 * iteration order, and starts a new thread for each request. That thread posts exactly one of two
 * calls: onSuccess, with an instance built through the type's JSONObject constructor, or
 * onFailure, with the HTTP status (or -1) and an exception. Listener methods run only on the main
 * looper.
 */
package io.alnono.http;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The SDK's one way to its server: a form-encoded request on a background thread. */
public class HttpRequest {
    public static final String DEFAULT_SERVER = "https://app.alnono.com";
    /**
     * Used in milliseconds for the connect and, separately, for each read.
     */
    public static final int TIMEOUT_MS = 10000;
    /** The server every request goes to; CodeInstall.init sets it from the manifest. */
    public static volatile String serverUrl = DEFAULT_SERVER;

    public interface ResponseListener<T> {
        void onSuccess(T result);

        void onFailure(int code, Exception e);
    }

    public static <T> void send(final String method, String url, Map<String, String> params,
                                final Class<T> type, final ResponseListener<T> listener) {
        // A URL on the default server goes to the configured one.
        final String address = url.startsWith(DEFAULT_SERVER) ? serverUrl + url.substring(DEFAULT_SERVER.length()) : url;
        // Encoded before the thread starts, so later changes to the map don't affect this request.
        final byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
        // Built from the main looper whatever thread calls send, so listeners always run on the UI
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the failure comes before any response code, e.g. a failed connect.
                int code = -1;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    // The length is known up front, so the body goes out with a Content-Length
                    // header instead of being chunked.
                    conn.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    code = conn.getResponseCode();
                    // A 4xx or 5xx status becomes a failure whose message is the code, e.g. "404";
                    // the code itself reaches onFailure through failCode.
                    if (code >= 400) {
                        conn.disconnect();
                        throw new IOException(String.valueOf(code));
                    }
                    String text;
                    try (InputStream in = conn.getInputStream()) {
                        text = read(in);
                    }
                    // The type needs a public constructor taking a JSONObject. A missing one, or a
                    // body that isn't a JSON object, lands in the catch together with the real
                    // status, such as 200.
                    final T result = type.getConstructor(JSONObject.class).newInstance(new JSONObject(text));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    final int failCode = code;
                    final Exception error;
                    // Timeouts are reported with the fixed message "timeout" instead of the
                    // platform's text.
                    if (e instanceof SocketTimeoutException) {
                        error = new SocketTimeoutException("timeout");
                    } else if (e.getMessage() == null) {
                        error = new IOException(e.getClass().getName(), e);
                    } else {
                        error = e;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(failCode, error);
                        }
                    });
                }
            }
        }, "alnono-http").start();
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Null values are sent as empty, just as createToken hashes null as empty.
                String v = e.getValue() == null ? "" : e.getValue();
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
