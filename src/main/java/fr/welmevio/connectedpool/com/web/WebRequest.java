/*
 * Carries one JSON request to the cloud and turns its answer into a JSONObject for the listener.
 * The body and headers accumulate through addParams and addHeaders before the request is queued.
 * Volley reads them back through getBody and getHeaders when sending, then parses the answer with
 * parseNetworkResponse and hands it to the listener through deliverResponse.
 */
package fr.welmevio.connectedpool.com.web;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A request to the cloud: a JSON body (addParams), extra headers such as Authorization
 * (addHeaders) and a JSON answer ({} when the server sends no body). Built by
 * WebConstants.createWebRequest and queued with App.addToRequestQueue.
 */
public class WebRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final HashMap<String, String> headers = new HashMap<>();
    private JSONObject params;

    public WebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        // Caching is off, so every answer comes from the server; the retry policy below also gives
        // each attempt a 15 s timeout.
        setShouldCache(false);
        // no retry: a POST sent twice would add twice
        setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
    }

    /** Adds the keys of the given object to the JSON body. */
    public void addParams(JSONObject params) {
        if (params == null) {
            return;
        }
        // The body stays null until the first non-null object is added, so a request never given
        // params sends no body. Several calls merge, and a later value replaces an earlier one
        // under the same key.
        if (this.params == null) {
            this.params = new JSONObject();
        }
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // JSONObject.put throws JSONException for a NaN or infinite number; such a key is
                // dropped without notice.
                this.params.put(key, params.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    public void addHeaders(HashMap<String, String> headers) {
        if (headers != null) {
            // A header added again replaces its earlier value; getHeaders hands Volley this same
            // map.
            this.headers.putAll(headers);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return params == null ? null : params.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A missing or whitespace-only body, as in a 204 answer, becomes {}. A body that is
            // not a JSON object, such as an array, ends as a ParseError for the error listener.
            String text = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8).trim();
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The listener may be null when the caller does not need the answer.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
