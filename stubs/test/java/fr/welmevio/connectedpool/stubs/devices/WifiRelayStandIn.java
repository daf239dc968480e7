/*
 * start() must run before address() or tcpPort(): it binds both servers to free loopback ports and
 * runs TCP accepts on a daemon thread, one NUL-terminated frame and reply per connection. Each
 * HTTP request loses its leading slash and goes to the synchronized answer(), whose reply is sent
 * with 200, or with 404 and {"error":404} when the path is unknown; any exception while reading or
 * answering becomes {"error":2} with status 200.
 */
package fr.welmevio.connectedpool.stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the Wi-Fi relay, on 127.0.0.1 only: its local HTTP JSON service (information,
 * configuration, status, programs, manual, values, inventory, detection; shapes of com.http.traitements)
 * and its TCP XML service (NUL-terminated wfbe frames, identification). It keeps the relay's state,
 * so that a read returns what a write stored. The app reaches it through the product's IP address
 * (address()) or the "connectedpool.relay" setting.
 */
public class WifiRelayStandIn {
    public final String sn;
    public final JSONObject configuration = new JSONObject();
    public final JSONObject status = new JSONObject();
    public final JSONObject values = new JSONObject();
    public final Map<String, JSONObject> programs = new HashMap<>();
    public final List<String> devices = new ArrayList<>();
    /** Product the relay finds while detection runs: {"type","name","msn"} (null = none). */
    public JSONObject detectable;
    public final JSONObject detection = new JSONObject();
    private HttpServer http;
    private ServerSocket tcp;
    private Thread tcpThread;

    public WifiRelayStandIn(String sn, String name) throws Exception {
        this.sn = sn;
        configuration.put("name", name).put("web", false).put("url", "");
        status.put("rssi", 3).put("inputs", values);
        detection.put("detection", 0).put("categorie", 0);
    }

    public WifiRelayStandIn start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        tcp = new ServerSocket(0, 5, loopback);
        tcpThread = new Thread(this::serveTcp, "relay-tcp");
        tcpThread.setDaemon(true);
        tcpThread.start();
        return this;
    }

    public void stop() throws IOException {
        if (!tcp.isClosed()) {
            http.stop(0);
            tcp.close();
            try {
                tcpThread.join(2000); // the port is only let go once its accepting thread has left
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public String address() { return "127.0.0.1:" + http.getAddress().getPort(); }

    public int tcpPort() { return tcp.getLocalPort(); }

    private synchronized String answer(String method, String path, String body) throws Exception {
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        boolean post = method.equals("POST");
        if (path.equals("information")) {
            return new JSONObject().put("name", configuration.getString("name")).put("version", "2.4.1").toString();
        } else if (path.equals("configuration")) {
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                configuration.put(k, in.get(k));
            }
            return configuration.toString();
        } else if (path.equals("status")) {
            if (in.has("command")) {
                int output = in.optInt("output", 0);
                status.put("output" + output, in.getString("command"));
                lineState(output, in.getString("command").equals("ON") ? 1 : 0);
            }
            return status.toString();
        } else if (path.startsWith("programs/")) {
            if (post) programs.put(path, in);
            return programs.containsKey(path) ? programs.get(path).toString() : "{}";
        } else if (path.equals("manual")) {
            status.put("manual", in);
            return "{}";
        } else if (path.startsWith("values")) {
            JSONObject read = new JSONObject();
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String k = it.next();
                if (path.equals("values") || path.equals("values/" + k)) read.put(k, values.get(k));
            }
            return new JSONObject().put("inputs", read).toString();
        } else if (path.equals("inventory")) {
            JSONArray sns = in.optJSONArray("devices");
            for (int i = 0; sns != null && i < sns.length(); i++) {
                devices.remove(sns.getString(i));
                // Removing before re-adding keeps each serial at most once and moves a
                // re-associated one to the end; with association false it is only removed.
                if (in.getBoolean("association")) devices.add(sns.getString(i));
            }
            return new JSONObject().put("devices", new JSONArray(devices)).toString();
        } else if (path.equals("detection")) {
            if (post) {
                detection.put("detection", in.getInt("detection")).put("categorie", in.getInt("categorie"));
                return detection.toString();
            }
            // A read of detection answers the detectable product only while detection is 1;
            // otherwise, or with none set, all three fields come back empty.
            boolean found = detection.getInt("detection") == 1 && detectable != null;
            return found ? detectable.toString() : new JSONObject().put("type", "").put("name", "").put("msn", "").toString();
        }
        return null;
    }

    /** Keeps the state of the line in the status's "lines" (the lighting relay's lines). */
    private void lineState(int index, int state) throws Exception {
        JSONArray lines = status.optJSONArray("lines");
        if (lines == null) {
            lines = new JSONArray();
            status.put("lines", lines);
        }
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getInt("index") == index) {
                lines.getJSONObject(i).put("state", state);
                return;
            }
        }
        lines.put(new JSONObject().put("index", index).put("state", state));
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1), read(ex.getRequestBody(), -1));
        } catch (Exception e) {
            reply = "{\"error\":2}";
        }
        byte[] out = (reply == null ? "{\"error\":404}" : reply).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                String frame = read(s.getInputStream(), 0);
                String reply = frame.contains("commande=\"identification\"")
                        ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" msn=\"" + sn + "\">"
                          + "<informations nom=\"" + configuration.optString("name") + "\" version=\"2.4.1\"/></wfbe>"
                        : "<?xml version=\"1.0\" encoding=\"utf-8\"?><erreur/>";
                s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(0);
            } catch (IOException e) {
                // closed, or the client left
            }
        }
    }

    /** Reads up to the end byte (-1: end of stream). */
    private static String read(InputStream in, int end) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != end; ) b.write(c);
        return b.toString("UTF-8");
    }
}
