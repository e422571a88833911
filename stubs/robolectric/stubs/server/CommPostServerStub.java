/*
 * Stand-in for the CommPost relay server, on 127.0.0.1 only, started by tests (start/stop below).
 * (a) A TCP peer for the agent (libstcagentd): it accepts the agent, keeps and prints each JSON line the agent
 *     sends, and sends it command lines ({"action":"start",...}) that the agent hands to CommPostBase.onReceiveCmd.
 * (b) The REST port's HTTPS endpoint POST /transmitter/{key}/preview (multipart/form-data, part "file"): it keeps
 *     the last image and key and answers 200. Key store: system property stub.keystore (PKCS12, password changeit).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class CommPostServerStub {
    private static final Pattern PREVIEW = Pattern.compile("^/transmitter/([^/]*)/preview$");

    private final ServerSocket listener;
    private final HttpsServer https;
    private final List<String> lines = new ArrayList<>();
    private Socket agent;
    private byte[] lastImage;
    private String lastKey;

    /** Starts both listeners on 127.0.0.1; a port of 0 takes any free port. */
    public static CommPostServerStub start(int tcpPort, int httpsPort) throws Exception {
        return new CommPostServerStub(tcpPort, httpsPort);
    }

    private CommPostServerStub(int tcpPort, int httpsPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        listener = new ServerSocket(tcpPort, 1, loopback);
        Thread acceptor = new Thread(this::acceptLoop, "commpost-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(LicenseServerStub.tls()));
        https.createContext("/transmitter/", this::preview);
        https.start();
    }

    public int tcpPort() {
        return listener.getLocalPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try (Socket s = listener.accept()) {
                synchronized (this) {
                    agent = s;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[commpost-stub] agent: " + line);
                    synchronized (this) {
                        lines.add(line);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // agent gone or listener closed
            }
            synchronized (this) {
                agent = null;
            }
        }
    }

    /** Sends one command line to the connected agent; false when no agent is connected. */
    public synchronized boolean sendCommand(String jsonLine) {
        if (agent == null) return false;
        try {
            OutputStream out = agent.getOutputStream();
            out.write((jsonLine + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            System.out.println("[commpost-stub] server: " + jsonLine);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Waits at most timeoutMs for a line, received since the last line this returned, that matches; returns it
     * (lines up to it are then passed over), or null.
     */
    public synchronized String awaitLine(Predicate<String> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < lines.size(); i++) {
                if (match.test(lines.get(i))) {
                    String line = lines.get(i);
                    lines.subList(0, i + 1).clear();
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    public synchronized byte[] lastImage() {
        return lastImage;
    }

    public synchronized String lastKey() {
        return lastKey;
    }

    private void preview(HttpExchange ex) throws IOException {
        Matcher m = PREVIEW.matcher(ex.getRequestURI().getPath());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int code = 404;
        if (m.matches() && "POST".equals(ex.getRequestMethod())) {
            byte[] file = null;
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (type != null && type.startsWith("multipart/form-data") && b >= 0) {
                file = filePart(ex.getRequestBody().readAllBytes(), type.substring(b + 9));
            }
            code = 400;
            if (file != null) {
                synchronized (this) {
                    lastImage = file;
                    lastKey = m.group(1);
                }
                System.out.println("[commpost-stub] preview: key=" + m.group(1) + " bytes=" + file.length);
                code = 200;
            }
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    /** The body of the part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int head = at + delim.length;
            int data = indexOf(body, headEnd, head);
            if (data < 0) return null;
            String headers = new String(body, head, data - head, StandardCharsets.ISO_8859_1);
            data += headEnd.length;
            int end = indexOf(body, next, data);
            if (end < 0) return null;
            if (headers.contains("name=\"file\"")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(body, data, end - data);
                return out.toByteArray();
            }
            at = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (a[i + j] != p[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            try {
                if (agent != null) agent.close();
            } catch (IOException e) {
                // already closed
            }
        }
        https.stop(0);
    }
}
