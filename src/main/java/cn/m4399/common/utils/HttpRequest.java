/*
 * Runs one HTTP request per instance on its own background thread and delivers the parsed JSON
 * response to a callback on the Android main thread. Each constructor stores the method, params
 * and callback and then starts a RequestThread, so the request begins during construction. The
 * thread reads the shared fields method, params, canceled and listener. cancel sets canceled so
 * that a callback not yet run is skipped. A response counts as a success only when the status is
 * 200 and the body parses as a JSON object. Every other outcome, including exceptions, ends in
 * onFailure.
 */
package cn.m4399.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpRequest {
    private HttpCallback listener;

    private String method = "";

    private Map<String, String> params;

    private RequestThread thread;

    private boolean canceled = false;

    public interface HttpCallback {
        void onSuccess(JSONObject jsonObject);

        void onFailure();
    }

    /**
     * No params are set on this path, so the request sends no body.
     */
    public HttpRequest(String urlString, HttpCallback listener) {
        this.method = "GET";
        this.listener = listener;
        thread = new RequestThread(urlString);
        thread.start();
    }

    /**
     * The flag is set first because it is the flag, checked in the thread's finally block and
     * again on the main thread, that suppresses the callback. Clearing thread means a later cancel
     * only sets the flag.
     */
    public void cancel() {
        canceled = true;
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
     * streams. A read error propagates before either close.
     */
    private byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Joins key=value pairs with & in map iteration order, URL-encoding only the values. For
     * example, {a: "x y"} with utf-8 gives a=x+y. The final deleteCharAt drops the trailing &. On
     * an empty map that delete throws, the exception is caught, and an empty buffer is returned.
     */
    public static StringBuffer encodeParams(Map<String, String> params, String enc) {
        StringBuffer encodeBody = new StringBuffer();
        try {
            Set<Map.Entry<String, String>> set = params.entrySet();
            for (Map.Entry<String, String> e : set) {
                String key = e.getKey();
                String value = e.getValue();
                encodeBody.append(key).append("=");
                encodeBody.append(URLEncoder.encode(value, enc)).append("&");
            }
            encodeBody.deleteCharAt(encodeBody.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeBody;
    }

    /**
     * Only the exact string "POST" is applied as the request method in run.
     */
    public HttpRequest(String urlString, String method, Map<String, String> params,
                       HttpCallback listener) {
        this.method = method;
        this.params = params;
        this.listener = listener;
        thread = new RequestThread(urlString);
        thread.start();
    }

    /**
     * Performs the request and leaves the parsed body in result, which the runnable posted to the
     * main thread reads.
     */
    public class RequestThread extends Thread {
        String urlString;
        URL url = null;
        HttpURLConnection conn = null;
        JSONObject result = null;

        public RequestThread(String urlString) {
            this.urlString = urlString;
        }

        @Override
        public void run() {
            super.run();
            try {
                url = new URL(urlString);

                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 6 seconds. A timeout is caught like
                // any other error and leads to onFailure.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                if ("POST".equals(method)) {
                    conn.setRequestMethod(method);
                }
                conn.setUseCaches(false);
                byte[] entityBytes = null;
                // A body is written only when params is non-empty. Null or empty params send no
                // body, and output stays off so that a GET is not turned into a POST.
                if ((params != null) && (!params.isEmpty())) {
                    StringBuffer paramsStrings = encodeParams(params, "utf-8");
                    entityBytes = paramsStrings.toString().getBytes();
                    Set<String> keys = params.keySet();
                    for (String key : keys) {
                        // Every parameter is also sent as a request header, in addition to the
                        // form body.
                        conn.setRequestProperty(key, params.get(key));
                    }
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length",
                            String.valueOf(entityBytes.length));
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(entityBytes);
                }
                conn.connect();
                // Any status other than 200 leaves result null, which becomes onFailure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    byte[] datas = readStream(in);
                    String responseStr = new String(datas, "UTF-8");
                    // A body that is not a JSON object throws here, is caught below, and also ends
                    // in onFailure.
                    result = new JSONObject(responseStr);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // A cancel that arrives after this check is seen again on the main thread below.
                if (canceled) {
                    return;
                }
                // The callback is posted to the main looper, so listeners run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (canceled) {
                            return;
                        }
                        if (result != null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onFailure();
                        }
                        // The listener is dropped after one delivery, so this request no longer
                        // holds the caller's object.
                        listener = null;
                    }
                });
            }
        }
    }
}
