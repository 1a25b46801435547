/*
 * A subclass supplies only baseUri; callers set the values, the method and the format through the
 * chained with… calls, then startRequest puts the request on HttpQueue. The overridden HttpRequest
 * hooks uri, onSendHeaders, onWrite, onRead and onFinish build and read the exchange. The query or
 * body is built once from getValues and kept in mPost, and withValues clears it so that new values
 * are built again. The answer string goes to mOnStringListener, which withJsonObjectListener wraps
 * with a JSON parse.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnStringListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Request builder on top of HttpRequest: values go in the query (GET), or in a JSON, form or
 * multipart (when a value is a Bitmap) body; the answer goes to a string or JSON listener.
 */
public abstract class ApiRequest extends HttpRequest {

    /**
     * Gets the success flag, the request itself, and the parsed answer, which is null when the
     * body is empty or is not a JSON object.
     */
    public interface JsonObjectRequestListener {
        void onJsonObjectReady(boolean success, ApiRequest request, JSONObject result);
    }

    protected final Context mContext;
    /**
     * There is only one listener: withJsonObjectListener replaces a string listener set before it,
     * and withStringListener replaces a JSON one.
     */
    protected OnStringListener mOnStringListener;
    /** The built body (or query string for GET); null until built. */
    protected String mPost;
    /**
     * Collected across withValues calls; a later key overwrites an earlier one with the same name.
     */
    private final Map<String, Object> mValues = new HashMap<>();
    /**
     * Once set by asGet, and likewise mJson by withRequestAsJSON, it cannot be unset.
     */
    private boolean mGet;
    private boolean mJson;
    /**
     * Filled by onRead; while it is null, getResult falls back to errorResponse.
     */
    private String mResult;

    protected ApiRequest(Context context) {
        super();
        mContext = context;
    }

    /**
     * The URL without the query string.
     */
    protected abstract String baseUri();

    public ApiRequest withValues(Map<String, Object> values) {
        if (values != null) {
            mValues.putAll(values);
        }
        // Clears the cached query or body so the next uri or onWrite builds it from the merged
        // values.
        mPost = null;
        return this;
    }

    public ApiRequest asGet() {
        mGet = true;
        return this;
    }

    public ApiRequest withRequestAsJSON() {
        mJson = true;
        return this;
    }

    public ApiRequest withStringListener(OnStringListener listener) {
        mOnStringListener = listener;
        return this;
    }

    public ApiRequest withJsonObjectListener(final JsonObjectRequestListener listener) {
        mOnStringListener = (success, result, onNewThread) -> {
            JSONObject json = null;
            // An empty or null result and malformed JSON both give a null json while success is
            // passed on unchanged, so the listener can get success true with null.
            if (!TextUtils.isEmpty(result)) {
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    json = null;
                }
            }
            if (listener != null) {
                listener.onJsonObjectReady(success, ApiRequest.this, json);
            }
        };
        return this;
    }

    public void startRequest() {
        // Nothing is sent here; the queue runs the request, and onFinish reports the outcome.
        HttpQueue.getInstance().add(this);
    }

    /**
     * The values to send; subclasses may add to the returned map.
     */
    protected Map<String, Object> getValues() {
        // Returns a copy, so a subclass can add entries without touching mValues; it is called
        // each time the query or body is built.
        return new HashMap<>(mValues);
    }

    @Override
    public String uri() {
        String base = baseUri();
        // Non-GET requests carry their values in the body, so their URL has no query.
        if (!mGet) {
            return base;
        }
        if (mPost == null) {
            // GET values are sent as given: callers encode them when needed
            StringBuilder query = new StringBuilder();
            // HashMap order is unspecified, so the order of the parameters can differ from the
            // order they were added in.
            for (Map.Entry<String, Object> entry : getValues().entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                        .append(entry.getValue() == null ? "" : entry.getValue());
            }
            mPost = query.toString();
        }
        // An existing '?' in base gets '&' instead, so base "a?x=1" with values {b=2} gives
        // "a?x=1&b=2"; with no values base is returned alone.
        return mPost.isEmpty() ? base : base + (base.contains("?") ? "&" : "?") + mPost;
    }

    @Override
    protected Object onWrite() throws IOException {
        // A GET request has no body; its values went into the query in uri.
        if (mGet) {
            return null;
        }
        Map<String, Object> values = getValues();
        // A form request with any Bitmap value returns the map itself for a multipart body; a JSON
        // request is never sent as multipart.
        if (!mJson) {
            for (Object value : values.values()) {
                if (value instanceof Bitmap) {
                    return values;
                }
            }
        }
        if (mPost == null) {
            // Built once and reused until withValues resets mPost.
            mPost = mJson ? new JSONObject(values).toString() : formBody(values);
        }
        return mPost;
    }

    private static String formBody(Map<String, Object> values) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Keys and values are both URL-encoded, so {"a b"="c&d"} gives "a+b=c%26d"; a null
            // value becomes the text "null" through String.valueOf.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return body.toString();
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        // A Content-Type that is already set on the connection is kept; GET requests get none
        // here.
        if (!mGet && conn.getRequestProperty(CONTENT_TYPE) == null) {
            conn.setRequestProperty(CONTENT_TYPE, mJson ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
        }
        return super.onSendHeaders(conn);
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // Without a connection the error response is taken as the result.
        mResult = conn == null ? errorResponse() : readString(conn);
    }

    /**
     * The body of the answer, or of the error answer.
     */
    public String getResult() {
        // An empty errorResponse counts as no answer, so the result is then null.
        return mResult != null ? mResult : (TextUtils.isEmpty(errorResponse()) ? null : errorResponse());
    }

    @Override
    protected void onFinish(boolean success) {
        if (mOnStringListener != null) {
            // The third argument is always true here.
            mOnStringListener.onStringReady(success, getResult(), true);
        }
    }
}
