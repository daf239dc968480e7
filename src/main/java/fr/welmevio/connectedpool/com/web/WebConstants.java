/*
 * Maps each cloud request id to its HTTP method and path, and builds the matching WebRequest
 * against a server address. The address comes from a system property or, failing that, a string
 * resource. createWebRequest looks up the id, percent-encodes the path arguments, formats them
 * into the path and prefixes the address from getDomain. getAvatarUrl builds an address the same
 * way without making a request. The App instance must exist first, since createWebRequest takes
 * its context from App.getInstance.
 */
package fr.welmevio.connectedpool.com.web;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * The cloud server: its address (a setting, see getDomain) and the table of its requests, each
 * an id with its HTTP method and path.
 */
public class WebConstants {

    /** System property that overrides the string resource cloud_domain, e.g. http://127.0.0.1:8480. */
    public static final String DOMAIN_PROPERTY = "connectedpool.cloud";

    /**
     * Ids are loosely grouped by resource (user, pools, gardens, modules, inputs, correction
     * protocol) with gaps between groups. Only the switch in createWebRequest gives them meaning,
     * and these package-private ones can be used only from this package.
     */
    static final int LOGIN = 1;
    static final int LOGOUT = 2;
    static final int USER = 3;
    static final int USER_UPDATE = 4;
    static final int DATA_USAGE_CONDITION = 5;
    static final int PUSH_TOKEN = 6;
    static final int POOLS = 10;
    static final int POOL_CREATE = 11;
    static final int POOL_UPDATE = 12;
    static final int POOL_STATUS = 13;
    static final int POOL_ADD_MODULE = 14;
    static final int POOL_REMOVE_MODULE = 15;
    static final int POOL_PHOTO_SEND = 16;
    static final int POOL_PHOTO_DELETE = 17;
    static final int GARDENS = 20;
    static final int GARDEN_STATUS = 21;
    static final int GARDEN_ADD_POOL = 22;
    static final int GARDEN_ADD_MODULE = 23;
    static final int GARDEN_REMOVE_MODULE = 24;
    static final int GARDEN_CREATE = 25;
    static final int MODULE_ADD = 30;
    static final int MODULE = 31;
    static final int MODULE_UPDATE = 32;
    /** Measures of a module's inputs over a window. */
    public static final int INPUT_HISTORY = 33;
    static final int MODULE_PROGRAMS = 34;
    static final int MODULE_SENT = 35;
    static final int MODULE_PROGRAMS_SENT = 36;
    static final int MODULE_REMOVE = 37;
    static final int INPUT_LINK_MODULES = 40;
    static final int INPUT_UNLINK_MODULES = 41;
    static final int INSTALLATION_GUIDE = 42;
    static final int TEMPERATURE_PRESETS = 43;
    /** One input's measures as CSV text. */
    public static final int INPUT_CSV = 50;
    static final int PROTOCOL_CANCEL = 60;
    static final int PROTOCOL_RESTART_TRIGGERING = 61;
    static final int PROTOCOL_NEXT_STEP = 62;
    static final int PROTOCOL_PREVENT_TRIGGERING = 63;
    /** On/off history of a module's output over a window. */
    public static final int OUTPUT_HISTORY = 73;

    /** Base address of the server, without a trailing slash. */
    public static String getDomain(Context context) {
        // A non-empty system property wins, so the server can be changed at run time without
        // touching resources.
        String domain = System.getProperty(DOMAIN_PROPERTY);
        if (domain == null || domain.isEmpty()) {
            domain = context.getString(R.string.cloud_domain);
        }
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain;
    }

    /** Picture of a user (no token needed: the image loader sends none). */
    public static String getAvatarUrl(Context context, String userId) {
        // The id is percent-encoded, so characters such as "/" or spaces stay inside this one path
        // segment.
        return getDomain(context) + "/users/" + Uri.encode(userId) + "/avatar";
    }

    /**
     * The request of the given id; pathArguments fill the %s of its path in order. The caller adds
     * the body and the Authorization header, then queues it.
     */
    public static WebRequest createWebRequest(int requestId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... pathArguments) {
        int method;
        String path;
        // Each case sets both method and path. An id with no case throws IllegalArgumentException,
        // so a new constant without a case here fails on first use.
        switch (requestId) {
            case LOGIN: method = Request.Method.POST; path = "/auth/login"; break;
            case LOGOUT: method = Request.Method.POST; path = "/auth/logout"; break;
            case USER: method = Request.Method.GET; path = "/users/me"; break;
            case USER_UPDATE: method = Request.Method.PUT; path = "/users/me"; break;
            case DATA_USAGE_CONDITION: method = Request.Method.GET; path = "/data-usage-condition"; break;
            case PUSH_TOKEN: method = Request.Method.POST; path = "/users/me/push-tokens"; break;
            case POOLS: method = Request.Method.GET; path = "/pools"; break;
            case POOL_CREATE: method = Request.Method.POST; path = "/pools"; break;
            case POOL_UPDATE: method = Request.Method.PUT; path = "/pools/%s"; break;
            case POOL_STATUS: method = Request.Method.GET; path = "/pools/%s/status"; break;
            case POOL_ADD_MODULE: method = Request.Method.POST; path = "/pools/%s/modules"; break;
            case POOL_REMOVE_MODULE: method = Request.Method.DELETE; path = "/pools/%s/modules/%s"; break;
            case POOL_PHOTO_SEND: method = Request.Method.PUT; path = "/pools/%s/photo"; break;
            case POOL_PHOTO_DELETE: method = Request.Method.DELETE; path = "/pools/%s/photo"; break;
            case GARDENS: method = Request.Method.GET; path = "/gardens"; break;
            case GARDEN_STATUS: method = Request.Method.GET; path = "/gardens/%s/status"; break;
            case GARDEN_ADD_POOL: method = Request.Method.POST; path = "/gardens/%s/pools"; break;
            case GARDEN_ADD_MODULE: method = Request.Method.POST; path = "/gardens/%s/modules"; break;
            case GARDEN_REMOVE_MODULE: method = Request.Method.DELETE; path = "/gardens/%s/modules/%s"; break;
            case GARDEN_CREATE: method = Request.Method.POST; path = "/gardens"; break;
            case MODULE_ADD: method = Request.Method.POST; path = "/modules"; break;
            case MODULE: method = Request.Method.GET; path = "/modules/%s"; break;
            case MODULE_UPDATE: method = Request.Method.PUT; path = "/modules/%s"; break;
            // The history and CSV requests take no path arguments; their path is the same whatever
            // input or module they concern.
            case INPUT_HISTORY: method = Request.Method.POST; path = "/history/inputs"; break;
            case MODULE_PROGRAMS: method = Request.Method.PUT; path = "/modules/%s/programs"; break;
            case MODULE_SENT: method = Request.Method.POST; path = "/modules/%s/sent"; break;
            case MODULE_PROGRAMS_SENT: method = Request.Method.POST; path = "/modules/%s/programs/sent"; break;
            case MODULE_REMOVE: method = Request.Method.DELETE; path = "/modules/%s"; break;
            case INPUT_LINK_MODULES: method = Request.Method.POST; path = "/inputs/%s/modules"; break;
            // Unlinking is a POST to a "/remove" sub-path, not a DELETE like the other removals in
            // this table.
            case INPUT_UNLINK_MODULES: method = Request.Method.POST; path = "/inputs/%s/modules/remove"; break;
            case INSTALLATION_GUIDE: method = Request.Method.GET; path = "/installation-guides/%s"; break;
            case TEMPERATURE_PRESETS: method = Request.Method.GET; path = "/temperature-schedule-presets"; break;
            case INPUT_CSV: method = Request.Method.POST; path = "/history/inputs/csv"; break;
            case PROTOCOL_CANCEL: method = Request.Method.POST; path = "/pools/%s/correction-protocol/cancel"; break;
            case PROTOCOL_RESTART_TRIGGERING: method = Request.Method.POST; path = "/pools/%s/correction-protocol/restart-triggering"; break;
            case PROTOCOL_NEXT_STEP: method = Request.Method.POST; path = "/pools/%s/correction-protocol/next-step"; break;
            case PROTOCOL_PREVENT_TRIGGERING: method = Request.Method.POST; path = "/pools/%s/correction-protocol/prevent-triggering"; break;
            case OUTPUT_HISTORY: method = Request.Method.POST; path = "/history/outputs"; break;
            default: throw new IllegalArgumentException("unknown request " + requestId);
        }
        // Uri.encode also escapes "/", so an argument cannot add path segments, and a null
        // argument becomes the empty string. For example, POOL_REMOVE_MODULE with ("p1", "a b")
        // gives "/pools/p1/modules/a%20b".
        Object[] encoded = new Object[pathArguments.length];
        for (int i = 0; i < pathArguments.length; i++) {
            encoded[i] = Uri.encode(pathArguments[i] == null ? "" : pathArguments[i]);
        }
        // String.format throws MissingFormatArgumentException when fewer arguments than %s are
        // given, and ignores extra ones.
        String url = getDomain(App.getInstance()) + String.format(path, encoded);
        return new WebRequest(method, url, listener, errorListener);
    }
}
