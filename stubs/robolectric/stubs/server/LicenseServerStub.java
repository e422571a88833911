/*
 * Stands in for the licence servers that the code names, and always refuses:
 *  - the ZRMS host rms.relay.example (ZRMSClient.ZRMS_ADDR): ZRMSCertification's salt request and its
 *    attach/detach request, and ZRMSClient's transmitter configuration request;
 *  - LicenseRegister's activation hosts auth1.example and auth2.example.
 * HTTPS on 127.0.0.1:443. The JVM maps the names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/tls/hosts) and
 * trusts this server's certificate (-Djavax.net.ssl.trustStore, made by stubs/tls/make-certs.sh); the key
 * store comes from -Dstub.keystore (password changeit).
 *
 * Refusals, chosen from how the code reads them:
 *  - salt and attach/detach: HTTP 200 {"result":"ng","error":{"code":-5}}. ZRMSCertification hands the code
 *    unchanged to the app as the register/delete status, and -5 is STC_REGIST_STATUS_AUTH_BAD_KEY. 0 would read
 *    as success (salt) or hang the client (attach), 1 is STC_REGIST_STATUS_CLOSED_NET_LICENSE, any code >= 0
 *    makes LicenseFragment.updateStatus(1, code) mark the key as registered, and 6 on a detach means "done".
 *  - transmitter configuration: HTTP 200 {"result":"ng","error":{"code":6}}, which ZRMSClient reads as an
 *    invalid product key (-4: stop, no quick retry); any other code reads as a server error retried every second.
 *  - activation: HTTP 200 <Result>remainday=0&sessionid=0000</Result>, which LicenseRegister reads as a bad key
 *    (-5).
 * Any key is refused, an empty one too. Anything else: 404 for an unknown host or path, 405 for another method,
 * 400 for a request the code would not send. Every request is recorded as "METHOD host path[?query]".
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServerStub {
    private static final String ZRMS_HOST = "rms.relay.example";
    private static final Pattern SALT = Pattern.compile("/api/v1/authentication/Zao-Android/[^/]*/salt");
    private static final Pattern DEVICES = Pattern.compile("/api/v1/transmitter/license/devices/[^/]*");
    private static final Pattern CONFIGURATION = Pattern.compile("/api/v1/transmitter/configuration/[^/]*");
    private static final String ACTIVATION = "/license/activation/request";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;
    private static final List<String> requests = new ArrayList<>();

    private LicenseServerStub() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HttpsServer s = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls()));
        s.createContext("/", LicenseServerStub::handle);
        s.start();
        server = s;
    }

    /** TLS with the stand-ins' key (stubs/tls/make-certs.sh), for the HTTPS stand-ins of this package. */
    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests seen so far, oldest first. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        synchronized (requests) {
            requests.add(method + " " + host + " " + path + (query == null ? "" : "?" + query));
        }

        boolean zrms = host.equals(ZRMS_HOST);
        boolean typed = "type=Zao-Android".equals(query);
        if (zrms && SALT.matcher(path).matches()) {
            reply(ex, method.equals("GET") ? 200 : 405, "application/json", refusal(-5));
        } else if (zrms && DEVICES.matcher(path).matches()) {
            boolean known = method.equals("PUT") || method.equals("DELETE");
            int status = !known ? 405 : !typed || !body.contains("\"device_id_stamp\"") ? 400 : 200;
            reply(ex, status, "application/json", refusal(-5));
        } else if (zrms && CONFIGURATION.matcher(path).matches()) {
            reply(ex, !method.equals("GET") ? 405 : typed ? 200 : 400, "application/json", refusal(6));
        } else if ((host.equals("auth1.example") || host.equals("auth2.example")) && path.equals(ACTIVATION)) {
            boolean asked = body.startsWith("request=licenseauth100&productkey=") && body.contains("&stcid=");
            reply(ex, !method.equals("POST") ? 405 : asked ? 200 : 400, "text/plain",
                    "<Result>remainday=0&sessionid=0000</Result>");
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    private static String refusal(int code) {
        return "{\"result\":\"ng\",\"error\":{\"code\":" + code + "}}";
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = (status == 200 ? text : "").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
