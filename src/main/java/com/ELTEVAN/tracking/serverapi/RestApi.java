/*
 * HTTP client for the server's REST endpoints. The constructor fixes a base URL ending in 'api/',
 * and postDevice serializes a request. post sends it as a JSON body, then downloadString checks
 * the status and reads the reply, which the caller parses into a response. Each call opens its own
 * connection and disconnects it.
 */
package com.ELTEVAN.tracking.serverapi;

import android.text.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RestApi {
    private final String mUrl;

    public RestApi(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException("serverUrl is empty");
        }

        // Normalizes the slash so the base always ends in '/api/': a base of 'x/' and a base of
        // 'x' both give 'x/api/'.
        if (serverUrl.endsWith("/")) {
            mUrl = serverUrl + "api/";
        } else {
            mUrl = serverUrl + "/api/";
        }
    }

    public PostDevice.Response postDevice(PostDevice.Request request) throws Exception {
        final String response = post("devices", request.toJsonString());

        return new PostDevice.Response(response);
    }

    private String post(String methodName, String data) throws IOException {
        final URL url = new URL(mUrl + methodName);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(conn.getOutputStream());
            writer.println(data);
            writer.flush();
        } catch (IOException | RuntimeException e) {
            conn.disconnect();
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        return downloadString(conn);
    }

    private String downloadString(HttpURLConnection conn) throws IOException {
        Scanner scanner = null;
        try {
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP Status is " + conn.getResponseCode());
            }

            StringBuilder builder = new StringBuilder();
            scanner = new Scanner(conn.getInputStream());
            // Lines are joined with no separator, which keeps JSON intact. A non-200 status above
            // throws before any body is read.
            while (scanner.hasNext()) {
                builder.append(scanner.nextLine());
            }
            return builder.toString();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            conn.disconnect();
        }
    }
}
