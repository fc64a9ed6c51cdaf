/*
 * Performs one blocking HTTP exchange per execute call. It opens the request URL, applies the
 * method, timeouts, disabled caching and headers, and writes the body as UTF-8 with a fixed
 * length. It then reads the status and picks the input or error stream accordingly. read drains
 * that stream into a UTF-8 string, and the result is wrapped in a DefaultHttpResponse cast to the
 * requested class. The connection is disconnected in finally.
 */
package com.cynovio.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends an {@link HttpRequest} over HttpURLConnection.
 */
public final class HttpClient {

    private HttpClient() {
    }

    /**
     * Sends the request with its method, headers, timeouts and body (UTF-8), and reads the reply.
     * The body of a non-2xx reply is read from the error stream. A status that is not 2xx is not an
     * error here; only an I/O failure throws.
     *
     * @param responseClass {@link DefaultHttpResponse} (or a supertype of it)
     */
    public static <T> T execute(HttpRequest request, Class<T> responseClass) throws IOException {
        // The cast to HttpURLConnection requires an http or https URL; no connection is made until
        // the request is sent.
        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            connection.setUseCaches(false);
            Map<String, String> headers = request.getHeaders();
            // A null header map simply sends no extra headers.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            String body = request.getBody();
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The fixed length is the UTF-8 byte count, not the String length. For example, a
                // body of "가" is 1 char but 3 bytes, and 3 is what gets announced.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            // This call sends the request if it has not gone out yet and blocks until the status
            // arrives, within the read timeout.
            int code = connection.getResponseCode();
            boolean successful = code >= 200 && code < 300;
            // getInputStream throws for error statuses, so the error stream is read instead. The
            // error stream can be null, and read turns that into a null body.
            String responseBody = read(successful ? connection.getInputStream() : connection.getErrorStream());
            DefaultHttpResponse response = new DefaultHttpResponse(code, connection.getResponseMessage(), responseBody);
            // Passing any class other than DefaultHttpResponse or one of its supertypes makes this
            // cast throw ClassCastException.
            return responseClass.cast(response);
        } finally {
            // Runs on normal return and on every exception thrown above.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // try-with-resources closes the stream even when a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // All bytes are collected first and decoded once, so a multi-byte character split
            // across two 4096-byte reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
