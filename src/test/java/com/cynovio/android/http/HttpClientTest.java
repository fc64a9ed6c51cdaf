/*
 * Exercises HttpClient against a local JDK HttpServer. One test posts to an echo path and reads a
 * 200 reply; the other reads the body of a 404. Each test gets its own server on a free loopback
 * port, built in setUp and stopped in tearDown. Requests are anonymous HttpRequest objects that
 * point at that server.
 */
package com.cynovio.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class HttpClientTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read later through getAddress; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, header and body; any other path than /echo is 404.
        server.createContext("/", exchange -> {
            boolean echo = exchange.getRequestURI().getPath().equals("/echo");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            // The handler reads the whole request body before replying, so the echo contains
            // everything the client wrote.
            try (InputStream body = exchange.getRequestBody()) {
                body.transferTo(in);
            }
            String reply = echo
                    ? exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Key") + " "
                            + in.toString(StandardCharsets.UTF_8)
                    : "{\"error\":\"not found\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The response length is the UTF-8 byte count, not the string length, so multibyte
            // characters are sent in full.
            exchange.sendResponseHeaders(echo ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing its port for the next test.
        server.stop(0);
    }

    private HttpRequest request(String path, String method, String body) {
        return new HttpRequest() {
            @Override
            public URL getUrl() {
                try {
                    // The URL is built on every call from the live port. The checked exception of
                    // new URL is rethrown unchecked, because getUrl declares none.
                    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Every request carries X-Key with value k1, which the echo handler writes back as
                // the second word of its reply.
                return Collections.singletonMap("X-Key", "k1");
            }

            @Override
            public String getBody() {
                return body;
            }

            @Override
            public int getConnectTimeout() {
                return 5000;
            }

            @Override
            public int getReadTimeout() {
                return 5000;
            }
        };
    }

    @Test
    public void postsMethodHeadersAndBodyAndReadsA2xxReply() throws Exception {
        // The body holds a non-ASCII character. It must survive UTF-8 encoding on the way out and
        // decoding on the way back for the echoed text to match.
        DefaultHttpResponse response = HttpClient.execute(request("/echo", "POST", "{\"a\":\"한\"}"),
                DefaultHttpResponse.class);
        assertTrue(response.isSuccessful());
        assertEquals(200, response.getCode());
        // "OK" here and "Not Found" below are the reason phrases the JDK server sends with 200 and
        // 404.
        assertEquals("OK", response.getMessage());
        assertEquals("POST k1 {\"a\":\"한\"}", response.getBody());
    }

    @Test
    public void readsTheErrorBodyOfA4xxReply() throws Exception {
        // A GET with a null body to a path the handler does not know. Even with a 4xx code, the
        // JSON the server wrote must come back from getBody.
        DefaultHttpResponse response = HttpClient.execute(request("/missing", "GET", null),
                DefaultHttpResponse.class);
        assertFalse(response.isSuccessful());
        assertEquals(404, response.getCode());
        assertEquals("Not Found", response.getMessage());
        assertEquals("{\"error\":\"not found\"}", response.getBody());
    }
}
