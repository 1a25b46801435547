/*
 * Builds requests to the event server, either from an endpoint resolved for the request's mPid or
 * from a full URL the caller passes in. It adds the stored attendee token as the Authorization
 * header. After set_basic_auth has run on a request, the token header is skipped for that request.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.message.EbApiEndpoint;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Request to an event server endpoint (or a URL it handed out); sends the attendee token when there is one.
 */
public class EbApiRequest extends ApiRequest {

    private final EbApiEndpoint mEndpoint;
    private final String mUrl;
    private boolean mBasicAuth;

    public EbApiRequest(Context context, EbApiEndpoint endpoint) {
        super(context);
        mEndpoint = endpoint;
        mUrl = null;
    }

    protected EbApiRequest(Context context, String url) {
        super(context);
        mEndpoint = null;
        mUrl = url;
    }

    public static EbApiRequest with(Context context, String url) {
        return new EbApiRequest(context, url);
    }

    public static EbApiRequest with(EbApiEndpoint endpoint) {
        return new EbApiRequest(Controller.getContext(), endpoint);
    }

    @Override
    protected String baseUri() {
        // The constructors set exactly one of mUrl and mEndpoint; a URL given to the constructor
        // is used as it stands.
        return mUrl != null ? mUrl : mEndpoint.getUrl(mPid);
    }

    protected boolean needsAuthToken() {
        // A token counts only when Sync holds a non-empty one for this event, so its empty default
        // means no header.
        return !TextUtils.isEmpty(Sync.getToken(mPid));
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        // a request that sent its own basic auth keeps it
        if (needsAuthToken() && !mBasicAuth) {
            conn.setRequestProperty("Authorization", Sync.getToken(mPid));
        }
        return super.onSendHeaders(conn);
    }

    @Override
    protected void set_basic_auth(HttpURLConnection conn, String account, String password) throws IOException {
        // The flag is set before the parent call; onSendHeaders checks it and then leaves out the
        // token header.
        mBasicAuth = true;
        super.set_basic_auth(conn, account, password);
    }
}
