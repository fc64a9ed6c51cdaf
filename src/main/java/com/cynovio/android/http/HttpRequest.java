/*
 * The read-only description of a request that HttpClient.execute consumes. Headers may be null,
 * and a null body means nothing is written.
 */
package com.cynovio.android.http;

import java.net.URL;
import java.util.Map;

/**
 * One HTTP request, as {@link HttpClient} sends it.
 */
public interface HttpRequest {

    URL getUrl();

    /**
     * e.g. "GET" or "POST".
     */
    String getMethod();

    Map<String, String> getHeaders();

    /**
     * The request body, or null for none.
     */
    String getBody();

    /**
     * Milliseconds, handed to setConnectTimeout and setReadTimeout; 0 means wait without limit.
     */
    int getConnectTimeout();

    int getReadTimeout();
}
