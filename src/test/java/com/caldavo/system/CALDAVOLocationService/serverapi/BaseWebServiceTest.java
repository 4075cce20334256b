/*
 * Starts a local HTTP server and checks how BaseWebService's GET and POST handle its replies: a
 * non-200 reply gives null and a 200 reply gives the body as a string.
 */
package com.caldavo.system.CALDAVOLocationService.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;

public class BaseWebServiceTest {

    /** A reply other than 200 is "no usable response": null for GET and POST; a 200 gives the body. */
    @Test
    public void non200ReplyGivesNull() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only a path containing "ok" gets the JSON body. Any other path gets an empty body,
            // so the next line sends a 500 with length -1, meaning no body.
            byte[] body = ex.getRequestURI().getPath().contains("ok") ? "{\"ResultCode\":\"0\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            BaseWebService ws = new BaseWebService();
            assertNull(ws._HttpGet(url + "X.aspx"));
            assertNull(ws._HttpPost(url + "X.aspx", MultipartEntityBuilder.create().addTextBody("i", "v", ContentType.TEXT_PLAIN).build()));
            assertEquals("{\"ResultCode\":\"0\"}", ws._HttpGet(url + "ok.aspx"));
        } finally {
            // Runs in finally so the server stops even when an assertion fails; 0 means no delay.
            server.stop(0);
        }
    }
}
