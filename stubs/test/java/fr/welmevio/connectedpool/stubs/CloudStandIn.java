/*
 * Each request goes through exchange: it splits the path into segments, reads the body as JSON (an
 * empty body gives {}) and calls route under the class lock, so state, measures and nextId change
 * one request at a time. route serves images and guides before any check. It then gives 426 when
 * an X-App-Version header is below minAppVersion, handles login, finds the user by token, relays
 * device requests and switches on method plus first path segment. Answers are copies of state with
 * private keys removed. A Fail sets the status; any other exception gives 400. Seed measure dates
 * count back from the load time.
 */
package fr.welmevio.connectedpool.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import fr.welmevio.connectedpool.com.web.WebConstants;

/**
 * Stand-in of the cloud server of the pool and garden modules (the real one cannot be had): an
 * HTTP server on 127.0.0.1 (free port) answering the requests of com.web.Networking and
 * WebConstants from state it keeps: users (password, session token, groups, agency), modules with
 * their inputs, outputs and programs, pools with their status and water-chemistry correction
 * protocol, gardens, sensor measures, photos, the data-usage condition, temperature presets.
 * start() (re)loads the seed cloud-seed.json and points the app at it (system property
 * WebConstants.DOMAIN_PROPERTY); writes change the state, later reads return it. A missing or
 * unknown token gets 401; an answer that fails carries {"err": ...}.
 * It relays a device request (GET or POST of "/modules/<id>/<request>", the app's products away from
 * the LAN) to the device stand-in answering for the user's module, at the address (host:port) in the
 * system property RELAY_PROPERTY + module id; those answers fail in the device's form {"error": code}.
 */
public final class CloudStandIn {

    public static final String RELAY_PROPERTY = "connectedpool.cloud.relay.";

    private static HttpServer server;
    private static String url;
    private static JSONObject state;
    private static final Map<String, TreeMap<Long, Double>> measures = new HashMap<>();
    private static int nextId;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private CloudStandIn() {
    }

    /** Starts the server if needed, loads the seed state afresh; returns the base address. */
    public static synchronized String start() {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                server.createContext("/", CloudStandIn::exchange);
                server.start();
                url = "http://127.0.0.1:" + server.getAddress().getPort();
            }
            try (InputStream in = CloudStandIn.class.getResourceAsStream("/cloud-seed.json")) {
                load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(WebConstants.DOMAIN_PROPERTY, url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String url() {
        return url;
    }

    /** A copy of the kept state (for checks). */
    public static synchronized JSONObject state() throws JSONException {
        return new JSONObject(state.toString());
    }

    private static void load(String seed) throws JSONException {
        state = new JSONObject(seed);
        nextId = 100;
        measures.clear();
        long now = System.currentTimeMillis();
        JSONObject series = state.getJSONObject("measures");
        for (Iterator<String> it = series.keys(); it.hasNext(); ) {
            String id = it.next();
            addSeries(id, series.getJSONObject(id), now);
        }
        for (JSONObject m : list("modules")) {
            JSONObject outputs = m.optJSONObject("outputMeasures");
            for (Iterator<String> it = outputs == null ? null : outputs.keys(); it != null && it.hasNext(); ) {
                String index = it.next();
                addSeries(m.getString("id") + ":" + index, outputs.getJSONObject(index), now);
            }
        }
    }

    /** values oldest first, the last one taken now, one every everyMinutes. */
    private static void addSeries(String key, JSONObject serie, long now) throws JSONException {
        JSONArray values = serie.getJSONArray("values");
        long step = serie.getLong("everyMinutes") * 60000L;
        TreeMap<Long, Double> map = new TreeMap<>();
        for (int i = 0; i < values.length(); i++) {
            map.put(now - (values.length() - 1 - i) * step, values.getDouble(i));
        }
        measures.put(key, map);
    }

    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object answer;
            synchronized (CloudStandIn.class) {
                answer = route(ex.getRequestMethod(), p, body, ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("X-App-Version"));
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = p[0].equals("guides") ? "text/plain" : p[0].equals("photos") ? "image/jpeg" : "image/png";
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = relayed(ex.getRequestMethod(), p) ? ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8) : error(f.getMessage());
        } catch (Exception e) {
            status = 400;
            out = error(String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String message) {
        return ("{\"err\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static Object route(String method, String[] p, JSONObject body, String token, String appVersion) throws Exception {
        String route = method + " " + p[0];
        // images and guides are read without a token (the image loader sends none)
        if (route.equals("GET users") && p.length == 3 && p[2].equals("avatar")) {
            String avatar = byId("users", p[1]).optString("avatar");
            if (avatar.isEmpty()) throw new Fail(404, "no avatar");
            return Base64.getDecoder().decode(avatar);
        }
        if (route.equals("GET photos")) {
            String photo = state.getJSONObject("photos").optString(p[1]);
            if (photo.isEmpty()) throw new Fail(404, "no photo");
            return Base64.getDecoder().decode(photo);
        }
        if (route.equals("GET guides")) return ("Installation guide " + p[1]).getBytes(StandardCharsets.UTF_8);
        if (appVersion != null && compareVersions(appVersion, state.getString("minAppVersion")) < 0) {
            throw new Fail(426, "application version too old");
        }
        if (route.equals("POST auth") && p[1].equals("login")) {
            for (JSONObject u : list("users")) {
                if (u.getString("email").equalsIgnoreCase(body.optString("email")) && u.getString("password").equals(body.optString("password"))) {
                    u.put("token", UUID.randomUUID().toString());
                    return new JSONObject().put("token", u.getString("token")).put("user", userView(u));
                }
            }
            throw new Fail(403, "wrong e-mail or password");
        }
        JSONObject user = null;
        for (JSONObject u : list("users")) {
            if (token != null && !token.isEmpty() && token.equals(u.optString("token"))) user = u;
        }
        if (user == null) throw new Fail(401, "session expired");
        if (relayed(method, p)) return relay(method, owned(user, "modules", p[1]), String.join("/", Arrays.copyOfRange(p, 2, p.length)), body);
        String now = iso(System.currentTimeMillis());
        switch (route) {
            case "POST auth":
                user.remove("token");
                return new JSONObject();
            case "GET users": {
                JSONObject view = userView(user);
                JSONArray modules = new JSONArray();
                for (String id : strings(user.getJSONArray("modules"))) modules.put(moduleView(byId("modules", id)));
                return view.put("modules", modules);
            }
            case "PUT users": {
                JSONObject changes = body.getJSONObject("user");
                if (!changes.optString("id", user.getString("id")).equals(user.getString("id"))) throw new Fail(403, "another user");
                for (String key : new String[]{"firstName", "lastName", "personalDataUsage"}) {
                    if (changes.has(key)) user.put(key, changes.get(key));
                }
                return new JSONObject().put("user", userView(user));
            }
            case "POST users":
                addOnce(user, "pushTokens", body.getString("token"));
                return new JSONObject();
            case "GET data-usage-condition":
                return state.getJSONObject("dataUsageCondition");
            case "GET installation-guides": {
                String file = state.getJSONObject("installationGuides").optString(p[1]);
                if (file.isEmpty()) throw new Fail(404, "no guide for " + p[1]);
                return new JSONObject().put("url", url + "/guides/" + file);
            }
            case "GET temperature-schedule-presets":
                return new JSONObject().put("presets", state.getJSONArray("temperaturePresets"));
            case "GET pools":
                if (p.length == 1) return new JSONObject().put("pools", views(user, "pools"));
                return poolStatus(owned(user, "pools", p[1]));
            case "POST pools":
                if (p.length == 1) {
                    JSONObject pool = new JSONObject().put("id", "p" + nextId++).put("owner", user.getString("id"))
                            .put("modules", new JSONArray()).put("protocolStep", -1).put("protocolDelayDate", "");
                    state.getJSONArray("pools").put(pool);
                    user.getJSONArray("pools").put(pool.getString("id"));
                    return poolView(mergePool(user, pool, body));
                }
                return poolAction(user, owned(user, "pools", p[1]), p, body);
            case "PUT pools": {
                JSONObject pool = owned(user, "pools", p[1]);
                if (p.length == 2) return poolView(mergePool(user, pool, body));
                String name = p[1] + "-" + nextId++ + ".jpg";
                state.getJSONObject("photos").remove(pool.optString("customPhoto"));
                state.getJSONObject("photos").put(name, body.getString("image"));
                pool.put("customPhoto", name);
                return new JSONObject().put("customPhoto", url + "/photos/" + name);
            }
            case "DELETE pools": {
                JSONObject pool = owned(user, "pools", p[1]);
                if (p[2].equals("photo")) {
                    state.getJSONObject("photos").remove(pool.optString("customPhoto"));
                    pool.remove("customPhoto");
                    return new JSONObject();
                }
                remove(pool.getJSONArray("modules"), p[3]);
                return poolView(pool);
            }
            case "GET gardens":
                if (p.length == 1) return new JSONObject().put("pools", views(user, "pools")).put("gardens", views(user, "gardens"));
                JSONObject garden = owned(user, "gardens", p[1]);
                JSONArray modules = new JSONArray();
                for (String id : strings(garden.getJSONArray("modules"))) modules.put(moduleView(byId("modules", id)));
                return new JSONObject().put("garden", gardenView(garden)).put("modules", modules);
            case "POST gardens": {
                if (p.length == 1) {
                    JSONObject g = new JSONObject().put("id", "g" + nextId++).put("owner", user.getString("id"))
                            .put("modules", new JSONArray()).put("pools", new JSONArray());
                    state.getJSONArray("gardens").put(g);
                    user.getJSONArray("gardens").put(g.getString("id"));
                    return gardenView(mergePool(user, g, body));
                }
                JSONObject g = owned(user, "gardens", p[1]);
                owned(user, p[2], body.getString("id"));
                addOnce(g, p[2], body.getString("id"));
                return gardenView(g);
            }
            case "DELETE gardens": {
                JSONObject g = owned(user, "gardens", p[1]);
                remove(g.getJSONArray("modules"), p[3]);
                return gardenView(g);
            }
            case "POST modules": {
                if (p.length == 1) return moduleView(addModule(user, body, now));
                JSONObject module = owned(user, "modules", p[1]);
                module.put(p.length == 3 ? "sentAt" : "programmingSentAt", now);
                return moduleView(module);
            }
            case "GET modules":
                return moduleView(owned(user, "modules", p[1]));
            case "PUT modules": {
                JSONObject module = owned(user, "modules", p[1]);
                if (p.length == 3) {
                    JSONArray programs = body.getJSONArray("programs");
                    for (int i = 0; i < programs.length(); i++) giveId(programs.getJSONObject(i), "pr");
                    module.put("programs", programs).put("programmingUpdatedAt", now).put("irrigation", body.opt("irrigation"));
                    return new JSONObject().put("programmingUpdatedAt", now).put("programs", programs).put("irrigation", body.opt("irrigation"));
                }
                mergeModule(module, body);
                return moduleView(module.put("updatedAt", now));
            }
            case "DELETE modules": {
                JSONObject module = owned(user, "modules", p[1]);
                remove(user.getJSONArray("modules"), p[1]);
                for (String group : new String[]{"pools", "gardens"}) {
                    for (String id : strings(user.getJSONArray(group))) remove(byId(group, id).getJSONArray("modules"), p[1]);
                }
                module.remove("owner");
                return new JSONObject();
            }
            case "POST inputs": {
                JSONObject input = userInput(user, p[1]);
                JSONArray linked = input.optJSONArray("linkedModules");
                if (linked == null) input.put("linkedModules", linked = new JSONArray());
                for (String id : strings(body.getJSONArray("modules"))) {
                    if (p.length == 4) remove(linked, id);
                    else if (!contains(linked, id)) linked.put(owned(user, "modules", id).getString("id"));
                }
                return input;
            }
            case "POST history":
                return history(user, p, body);
            default:
                throw new Fail(404, "no " + method + " " + String.join("/", p));
        }
    }

    //region pools

    /** Takes the body's keys into the pool (or garden); its modules and pools must be the user's. */
    private static JSONObject mergePool(JSONObject user, JSONObject pool, JSONObject body) throws Exception {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("modules") || key.equals("pools")) {
                JSONArray modules = new JSONArray();
                for (String id : strings(body.getJSONArray(key))) modules.put(owned(user, key, id).getString("id"));
                pool.put(key, modules);
            } else if (!key.matches("id|owner|customPhoto|protocol.*|waterState|chlorineRate|notifications")) {
                pool.put(key, body.get(key));
            }
        }
        return pool;
    }

    private static JSONObject poolStatus(JSONObject pool) throws Exception {
        String delay = pool.optString("protocolDelayDate");
        if (!delay.isEmpty() && parse(delay) < System.currentTimeMillis()) {
            pool.put("protocolDelayDate", "");
            pool.put("protocolStep", 0);
        }
        JSONObject protocol = null;
        int step = pool.optInt("protocolStep", -1);
        JSONObject template = pool.optJSONObject("protocolTemplate");
        if (template != null && step >= 0 && pool.optString("protocolDelayDate").isEmpty()) {
            JSONArray steps = new JSONArray();
            for (int i = 0; i < template.getJSONArray("steps").length(); i++) {
                steps.put(new JSONObject(template.getJSONArray("steps").getJSONObject(i).toString()).put("index", i).put("isCurrent", i == step));
            }
            protocol = new JSONObject().put("diagnosis", template.getJSONObject("diagnosis")).put("steps", steps);
        }
        JSONArray modules = new JSONArray();
        for (String id : strings(pool.getJSONArray("modules"))) modules.put(moduleView(byId("modules", id)));
        return new JSONObject().put("pool", poolView(pool)).put("modules", modules)
                .put("waterChemistryCorrectionProtocol", protocol == null ? JSONObject.NULL : protocol)
                .put("protocolDelayDate", pool.optString("protocolDelayDate"))
                .put("waterState", pool.has("waterState") ? pool.get("waterState") : JSONObject.NULL);
    }

    private static JSONObject poolAction(JSONObject user, JSONObject pool, String[] p, JSONObject body) throws Exception {
        if (p[2].equals("modules")) {
            owned(user, "modules", body.getString("id"));
            addOnce(pool, "modules", body.getString("id"));
            return poolView(pool);
        }
        int steps = pool.has("protocolTemplate") ? pool.getJSONObject("protocolTemplate").getJSONArray("steps").length() : 0;
        switch (p[3]) {
            case "cancel":
                pool.put("protocolStep", -1);
                break;
            case "restart-triggering":
                pool.put("protocolDelayDate", "").put("protocolStep", steps > 0 ? 0 : -1);
                break;
            case "next-step":
                int next = pool.optInt("protocolStep", -1) + 1;
                pool.put("protocolStep", next > 0 && next < steps ? next : -1);
                break;
            case "prevent-triggering":
                parse(body.getString("date"));
                pool.put("protocolDelayDate", body.getString("date")).put("protocolStep", -1);
                break;
            default:
                throw new Fail(404, "no protocol action " + p[3]);
        }
        return new JSONObject();
    }

    //endregion

    //region modules

    private static JSONObject addModule(JSONObject user, JSONObject body, String now) throws Exception {
        JSONObject module = null;
        for (JSONObject m : list("modules")) {
            if (m.getString("id").equals(body.optString("id")) || m.optString("serialNumber").equals(body.optString("serialNumber", "?"))) module = m;
        }
        if (module != null && !module.optString("owner", user.getString("id")).equals(user.getString("id"))) {
            throw new Fail(409, "module of another user");
        }
        if (module == null) {
            module = new JSONObject().put("id", "m" + nextId++);
            state.getJSONArray("modules").put(module);
        }
        module.put("owner", user.getString("id"));
        addOnce(user, "modules", module.getString("id"));
        mergeModule(module, body);
        return module.put("updatedAt", now);
    }

    /** Keys replace the module's; inputs and outputs are merged by index, new ones get an id. */
    private static void mergeModule(JSONObject module, JSONObject body) throws JSONException {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("inputs") || key.equals("outputs")) {
                JSONArray kept = module.optJSONArray(key);
                if (kept == null) module.put(key, kept = new JSONArray());
                JSONArray sent = body.getJSONArray(key);
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject item = sent.getJSONObject(i);
                    JSONObject old = null;
                    for (int k = 0; k < kept.length(); k++) {
                        if (kept.getJSONObject(k).optInt("index") == item.optInt("index")) old = kept.getJSONObject(k);
                    }
                    if (old == null) kept.put(old = new JSONObject());
                    for (Iterator<String> f = item.keys(); f.hasNext(); ) {
                        String field = f.next();
                        old.put(field, item.get(field));
                    }
                    giveId(old, key.substring(0, 1));
                }
            } else if (!key.matches("id|owner|updatedAt|sentAt|programs|irrigation|programming.*|outputMeasures")) {
                module.put(key, body.get(key));
            }
        }
    }

    /** A device request, not one of the module's own (PUT programs, POST sent, POST programs/sent). */
    private static boolean relayed(String method, String[] p) {
        return p[0].equals("modules") && p.length > 2 && !method.equals("PUT") && !p[p.length - 1].equals("sent");
    }

    /** The device's answer to the request (body posted unless GET); 502 when no device answers. */
    private static String relay(String method, JSONObject module, String request, JSONObject body) throws Exception {
        String address = System.getProperty(RELAY_PROPERTY + module.getString("id"), "");
        if (address.isEmpty()) throw new Fail(502, "module not connected");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + "/" + request).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod(method);
            if (!method.equals("GET")) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) throw new Fail(c.getResponseCode(), "device error");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new Fail(502, "module not reachable");
        } finally {
            c.disconnect();
        }
    }

    private static JSONObject moduleView(JSONObject module) throws JSONException {
        JSONObject view = new JSONObject(module.toString());
        view.remove("outputMeasures");
        JSONArray inputs = view.optJSONArray("inputs");
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            TreeMap<Long, Double> serie = measures.get(inputs.getJSONObject(i).optString("id"));
            if (serie != null && !serie.isEmpty()) {
                inputs.getJSONObject(i).put("lastValue", new JSONObject().put("value", serie.lastEntry().getValue())
                        .put("date", iso(serie.lastKey())));
            }
        }
        return view;
    }

    private static JSONObject userInput(JSONObject user, String inputId) throws Exception {
        for (String id : strings(user.getJSONArray("modules"))) {
            JSONArray inputs = byId("modules", id).optJSONArray("inputs");
            for (int i = 0; inputs != null && i < inputs.length(); i++) {
                if (inputs.getJSONObject(i).optString("id").equals(inputId)) return inputs.getJSONObject(i);
            }
        }
        throw new Fail(404, "no input " + inputId);
    }

    /** Sensor history (33), output history (73) and the CSV export (50), from the measures kept. */
    private static JSONObject history(JSONObject user, String[] p, JSONObject body) throws Exception {
        long start = parse(body.getString("startDate"));
        long end = parse(body.getString("endDate"));
        if (p.length == 3) {
            userInput(user, body.getString("inputId"));
            StringBuilder csv = new StringBuilder();
            TreeMap<Long, Double> serie = measures.getOrDefault(body.getString("inputId"), new TreeMap<>());
            for (Map.Entry<Long, Double> e : serie.subMap(start, true, end, true).entrySet()) {
                csv.append(csv.length() == 0 ? "date;value\n" : "").append(iso(e.getKey())).append(';').append(e.getValue()).append('\n');
            }
            return new JSONObject().put("value", csv.toString());
        }
        JSONObject module = owned(user, "modules", body.getString("moduleId"));
        int bars = body.getInt("numberOfBar");
        if (p[1].equals("outputs")) {
            TreeMap<Long, Double> serie = measures.getOrDefault(module.getString("id") + ":" + body.getInt("outputIndex"), new TreeMap<>());
            JSONArray values = new JSONArray();
            for (int i = 0; i < bars; i++) {
                Map.Entry<Long, Double> last = serie.floorEntry(start + (end - start) * (i + 1) / bars);
                values.put(new JSONObject().put("value", last == null ? 0 : last.getValue().intValue()));
            }
            return new JSONObject().put("values", values);
        }
        JSONArray values = new JSONArray();
        JSONArray inputs = module.optJSONArray("inputs");
        for (int k = 0; inputs != null && k < inputs.length(); k++) {
            JSONObject input = moduleView(module).getJSONArray("inputs").getJSONObject(k);
            double[] sum = new double[bars];
            int[] count = new int[bars];
            TreeMap<Long, Double> serie = measures.getOrDefault(input.optString("id"), new TreeMap<>());
            for (Map.Entry<Long, Double> e : serie.subMap(start, true, end, true).entrySet()) {
                int slot = (int) Math.min(bars - 1, (e.getKey() - start) * bars / (end - start + 1));
                sum[slot] += e.getValue();
                count[slot]++;
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < bars; i++) data.put(new JSONObject().put("value", count[i] == 0 ? "" : String.valueOf(sum[i] / count[i])));
            values.put(input.put("computedSensorData", data));
        }
        return new JSONObject().put("values", values);
    }

    //endregion

    //region views and helpers

    private static JSONObject userView(JSONObject user) throws JSONException {
        JSONObject view = new JSONObject(user.toString());
        for (String key : new String[]{"password", "token", "avatar", "pushTokens", "groups", "agency", "modules", "pools", "gardens"}) view.remove(key);
        JSONArray groups = new JSONArray();
        for (JSONObject g : list("groups")) {
            if (contains(user.getJSONArray("groups"), g.getString("code"))) groups.put(g);
        }
        view.put("userGroups", groups);
        for (JSONObject a : list("agencies")) {
            if (a.getString("id").equals(user.optString("agency"))) view.put("agency", a);
        }
        return view;
    }

    private static JSONObject poolView(JSONObject pool) throws JSONException {
        JSONObject view = new JSONObject(pool.toString());
        for (String key : new String[]{"protocolTemplate", "protocolStep", "protocolDelayDate", "waterState"}) view.remove(key);
        view.put("modules", idObjects(pool.getJSONArray("modules")));
        view.put("customPhoto", pool.has("customPhoto") ? url + "/photos/" + pool.getString("customPhoto") : JSONObject.NULL);
        return view;
    }

    private static JSONObject gardenView(JSONObject garden) throws JSONException {
        return new JSONObject(garden.toString()).put("modules", idObjects(garden.getJSONArray("modules")))
                .put("pools", idObjects(garden.getJSONArray("pools")));
    }

    private static JSONArray views(JSONObject user, String kind) throws Exception {
        JSONArray views = new JSONArray();
        for (String id : strings(user.getJSONArray(kind))) {
            JSONObject item = byId(kind, id);
            views.put(kind.equals("pools") ? poolView(item) : gardenView(item));
        }
        return views;
    }

    private static JSONArray idObjects(JSONArray ids) throws JSONException {
        JSONArray objects = new JSONArray();
        for (String id : strings(ids)) objects.put(new JSONObject().put("id", id));
        return objects;
    }

    private static Iterable<JSONObject> list(String kind) throws JSONException {
        JSONArray array = state.getJSONArray(kind);
        java.util.ArrayList<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private static JSONObject byId(String kind, String id) throws Exception {
        for (JSONObject item : list(kind)) {
            if (item.getString("id").equals(id)) return item;
        }
        throw new Fail(404, "no " + kind + " " + id);
    }

    /** The user's pool, garden or module of that id; 404 when it is not his. */
    private static JSONObject owned(JSONObject user, String kind, String id) throws Exception {
        if (!contains(user.getJSONArray(kind), id)) throw new Fail(404, "no " + kind + " " + id);
        return byId(kind, id);
    }

    private static void giveId(JSONObject item, String prefix) throws JSONException {
        if (item.optString("id").isEmpty()) item.put("id", prefix + nextId++);
    }

    private static java.util.List<String> strings(JSONArray array) {
        java.util.ArrayList<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.optString(i));
        return items;
    }

    private static boolean contains(JSONArray array, String value) {
        for (String o : strings(array)) {
            if (value.equals(o)) return true;
        }
        return false;
    }

    private static void addOnce(JSONObject item, String key, String value) throws JSONException {
        if (!item.has(key)) item.put(key, new JSONArray());
        if (!contains(item.getJSONArray(key), value)) item.getJSONArray(key).put(value);
    }

    private static void remove(JSONArray array, String value) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (value.equals(array.opt(i))) array.remove(i);
        }
    }

    private static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    private static long parse(String date) {
        try {
            return Instant.parse(date).toEpochMilli();
        } catch (Exception e) {
            return OffsetDateTime.parse(date).toInstant().toEpochMilli();
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //endregion
}
