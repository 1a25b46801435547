package com.selbero.azimov.services;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Synchronous HEAD request, used to see whether a remote file changed (ETag) before resuming a download.
 */
public class HttpHeadRequest extends HttpRequest {

    private final String mUri;
    /**
     * Stays null unless headers were received, which is how getHttpHead signals failure.
     */
    private HeadParams mHeadParams;

    public static class HeadParams {
        public String eTag;
        public int contentLength;
        public String lastModified;
    }

    private HttpHeadRequest(String uri) {
        mUri = uri;
    }

    /**
     * Runs a HEAD request on the calling thread; returns null if it failed.
     */
    public static HeadParams getHttpHead(String uri) {
        HttpHeadRequest request = new HttpHeadRequest(uri);
        // Blocks on network I/O, so this must never be called from the main thread.
        request.run();
        return request.mHeadParams;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        super.onConfigureConnection(conn);
        try {
            conn.setRequestMethod(HttpMethod.HEAD.name());
        } catch (java.net.ProtocolException ignore) {
            // HEAD is always a valid method
        }
    }

    @Override
    protected boolean onReceiveHeaders(HttpURLConnection conn) throws IOException {
        HeadParams params = new HeadParams();
        params.eTag = conn.getHeaderField("ETag");
        // This is -1 when the length is unknown or larger than Integer.MAX_VALUE.
        params.contentLength = conn.getContentLength();
        params.lastModified = conn.getHeaderField(LAST_MODIFIED);
        mHeadParams = params;
        return true;
    }

    @Override
    protected void onFinish(boolean success) {
    }
}
