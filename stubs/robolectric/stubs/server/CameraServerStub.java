/*
 * Stands in for the remote (Wi-Fi) camera that the pairing screen talks to through CanonCameraClient,
 * on 127.0.0.1 only: plain HTTP on port 8080, the port CanonCameraClient puts after the camera's host for
 * its command paths. Written from the client's pairing commands:
 *  - GET /description.xml (the device description that discovery would name): UDN carries the camera's
 *    uuid, X_accessURL its address (this host, with the port);
 *  - PUT /ccapi/ver101/functions/wifisetting: the network the camera is to join (JSON with uuid, ssid,
 *    password). It keeps ssid and password and answers 200 {}; 400 when the uuid is not this camera's (the
 *    client sends the first 16 hex digits of the UDN) or ssid/password are missing;
 *  - POST /ccapi/ver101/functions/wificonnection {"action":"disconnect"}: answers 202, then the camera
 *    leaves this network: every later connection is closed unanswered.
 * Anything else: 404 for an unknown path, 405 for another method.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class CameraServerStub {
    public static final String DESCRIPTION_URL = "http://127.0.0.1:8080/description.xml";
    private static final String UUID = "7e3c9a10-55d2-4b8f-9c01-a1b2c3d4e5f6";

    private static HttpServer server;
    private static volatile boolean left;
    private static volatile String ssid = "";
    private static volatile String password = "";

    private CameraServerStub() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 8080), 0);
        s.createContext("/", CameraServerStub::handle);
        s.start();
        left = false;
        ssid = "";
        password = "";
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The network the camera was told to join: "ssid/password", or "/" before any. */
    public static String network() {
        return ssid + "/" + password;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (left) {
            ex.close();
            return;
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.equals("/description.xml")) {
            reply(ex, method.equals("GET") ? 200 : 405, "<?xml version=\"1.0\"?>\n<root>\n<device>\n"
                    + "<UDN>uuid:" + UUID + "</UDN>\n"
                    + "<X_accessURL>http://127.0.0.1:8080/ccapi</X_accessURL>\n</device>\n</root>\n");
        } else if (path.equals("/ccapi/ver101/functions/wifisetting")) {
            int status = 405;
            if (method.equals("PUT")) {
                status = 400;
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.optString("uuid").equals(UUID.replace("-", "").substring(0, 16))
                            && !json.optString("ssid").isEmpty() && !json.optString("password").isEmpty()) {
                        ssid = json.getString("ssid");
                        password = json.getString("password");
                        status = 200;
                    }
                } catch (JSONException e) {
                    // 400
                }
            }
            reply(ex, status, "{}");
        } else if (path.equals("/ccapi/ver101/functions/wificonnection")) {
            boolean disconnect = body.replace(" ", "").equals("{\"action\":\"disconnect\"}");
            reply(ex, !method.equals("POST") ? 405 : disconnect ? 202 : 400, "");
            left = disconnect;
        } else {
            reply(ex, 404, "");
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = (status == 200 ? text : "").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
