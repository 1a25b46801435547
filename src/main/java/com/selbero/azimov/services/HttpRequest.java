package com.selbero.azimov.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Base64;

import com.pritelor.core.http.TlsSocketFactory;
import com.pritelor.core.util.DeviceUtil;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.NetworkPriority;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * <p/>
 * The basic HttpRequest definition, by default write requests use POST.
 * <p/>
 * onWrite - return the data to write (String, Map or File)
 * <p/>
 * uri - return the URL
 * <p/>
 * onConfigureConnection - configure the connection properties, default is to follow redirects and set timeouts
 * <p/>
 * onSendHeaders - send headers to the connection
 * <p/>
 * isResponseCodeValid - check if response code is 2xx or 302
 * <p/>
 * onResponseCode - called with the response code, returning true marks the request as successful
 * <p/>
 * onReceiveHeaders - process attention headers
 * <p/>
 * readString - default behaviour to read the received string
 * <p/>
 * onRead - processing the read data
 * <p/>
 * onFinish - called with the result of the request
 */
public abstract class HttpRequest extends Task {

    // http error offsets
    public static final int ERROR_TIME_OUT = 0;
    public static final int ERROR_MALFORMED_URL = 1;
    public static final int ERROR_IO_EXCEPTION = 2;
    public static final int ERROR_UNKNOWN = 3;
    public static final int ERROR_RESPONSE_CODE = 4;
    public static final int ERROR_SSL = 5;
    public static final int ERROR_CODE_INVALID = -1;
    // headers
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String ACCEPT = "Accept";

    // Eventbase Specific HTTP Headers
    /**
     * The device ID
     */
    protected static final String HEADER_EB_DEVICE_ID = "X-EB-DeviceID";
    /**
     * What platform is the app running on
     */
    protected static final String HEADER_EB_PLATFORM = "X-EB-Platform";
    /**
     * What version is the platform android
     */
    protected static final String HEADER_EB_PLATFORM_VERSION = "X-EB-PlatformVersion";
    /**
     * What device is the package running on
     */
    protected static final String HEADER_EB_DEVICE = "X-EB-Device";
    /**
     * What is our app ID
     */
    protected static final String HEADER_EB_APP_ID = "X-EB-AppID";
    /**
     * What version is the app
     */
    protected static final String HEADER_EB_PRODUCT_VERSION = "X-EB-ProductVersion";
    /**
     * What build of the app is it
     */
    protected static final String HEADER_EB_BUILD = "X-EB-Build";
    /**
     * What Client ID etc we are using
     */
    protected static final String HEADER_EB_CID = "X-EB-CID";
    /**
     * What product/ipl are we using
     */
    protected static final String HEADER_EB_PID = "X-EB-PID";
    /**
     * What version the database is
     */
    protected static final String HEADER_EB_SCHEDULE = "X-EB-Schedule";
    /**
     * What version the attendees are
     */
    protected static final String HEADER_EB_ATTENDEES = "X-EB-Attendees";
    /**
     * Accept-Encoding header
     */
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    // headers
    public static final String CONTENT_LEN = "Content-Length";
    public static final String LAST_MODIFIED = "Last-Modified";
    private static final String TAG = HttpRequest.class.toString();
    protected static final String LINE_END = "\r\n";
    protected static final String TWO_HYPHENS = "--";
    protected static final String BOUNDARY = "**********";
    /**
     * The company domain
     */
    private static final String COMPANY_DOMAIN = "pritelor.com";
    private static final int MIN_TIME_OUT_TIME = 20_000;

    /**
     * Factory to make a HTTP URL connection
     */
    protected URLFactory mURLFactory = (uri) -> (HttpURLConnection) new URL(uri).openConnection();

    private String mErrorResponse;
    private boolean mCheckToken;

    private Date mSince;
    private Long mTimeElapsed;
    private HttpError mError;
    private int mRefreshAttempts;
    private TokenRefreshHandler mTokenRefreshHandler;
    private TokenType mTokenType;
    private static String sEventbaseUserAgent;
    protected String mUriRedirect;
    protected String mPid = "";
    private int mHttpTimeoutMilli = MIN_TIME_OUT_TIME;
    private int mHttpReadTimeoutMilli = MIN_TIME_OUT_TIME;

    /**
     * Create an HTTP Request
     */
    public HttpRequest() {
        super(0);
        mPid = Controller.getContext() == null ? "" : Model.getPid();
    }

    /**
     * Create an HTTP Request with flag
     *
     * @param flag the task flags
     */
    public HttpRequest(int flag) {
        super(flag);
        mPid = Controller.getContext() == null ? "" : Model.getPid();
    }

    /**
     * Create an HTTP Request with priority
     *
     * @param priority the network priority
     */
    public HttpRequest(NetworkPriority priority) {
        super(priority);
        mPid = Controller.getContext() == null ? "" : Model.getPid();
    }

    /**
     * Get a HTTP error if one occurred
     * -or-
     * Returns {@code null} otherwise
     *
     * @return the HTTP error
     */
    @Nullable
    public HttpError getError() {
        return mError;
    }

    @Override
    public String uid() {
        // default, unique request (usually sync download/upload)
        return uri();
    }

    /**
     * A dummy description, users should override this!
     *
     * @return type
     */
    public String description() {
        return "Http Request";
    }

    public enum TokenType {

        /**
         * App's external token
         */
        EXTERNAL,
        /**
         * App's eventbase token
         */
        EB;
    }

    /**
     * The basic type of HTTP methods
     */
    public enum HttpMethod {

        PUT,
        GET,
        POST,
        DELETE,
        HEAD,
        TRACE,
        CONNECT,
        OPTIONS;
    }

    /**
     * Returns {@code TRUE} if running
     * -or-
     * {@code FALSE} otherwise
     *
     * @return TRUE if running
     */
    public final boolean running() {
        return mSince != null && mTimeElapsed == null && getErrorMessage() == null;
    }

    /**
     * Returns the http request time
     *
     * @return the http request time (empty, if not finished)
     */
    public final String time() {
        return mTimeElapsed == null ? "" : mTimeElapsed.toString();
    }

    /**
     * Returns the error response (if one was received)
     *
     * @return the error response (empty if not set)
     */
    public final String errorResponse() {
        return mErrorResponse == null ? "" : mErrorResponse;
    }

    /**
     * Save the Error response if available
     */
    protected final void saveErrorResponse(HttpURLConnection conn) {
        if (conn != null) {
            final InputStream err = conn.getErrorStream();
            if (err != null) {
                mErrorResponse = DataUtil.stringFromStream(err);
            }
        }
    }

    /**
     * Valid response codes are 2xx and 302
     *
     * @return whether response code was valid
     */
    protected boolean isResponseCodeValid() {
        final int response = getResponseCode();
        return (response >= 200 && response < 300) || (response == HttpURLConnection.HTTP_MOVED_TEMP);
    }

    @Override
    public boolean failed() {
        return !isResponseCodeValid();
    }

    /**
     * Specify the HTTP Method to use writing, defaults to POST
     *
     * @return the http method to use when sending a write request
     */
    public String writeMethod() {
        return HttpMethod.POST.name();
    }

    /**
     * @return what to send on write
     * @throws IOException
     */
    protected Object onWrite() throws IOException {
        return null;
    }

    /**
     * Sets the URL Factory to allow dynamic configuration of an HTTP URL connection.
     * This allows for modifying default timeouts, testing by opening a mock connection
     * and several other customizable options.
     *
     * @param urlFactory a custom {@code URL Factory}
     */
    @VisibleForTesting
    public void setURLFactory(@NonNull final URLFactory urlFactory){
        mURLFactory = urlFactory;
    }

    /**
     * Returns the URI to load
     *
     * @return the URI
     */
    abstract public String uri();

    /**
     * Sets the handler used to refresh an expired token.
     * The handler should call onTokenRefreshSuccess or onTokenRefreshFailed
     *
     * @param tokenRefreshHandler to call back on refresh
     */
    public void withRefreshHandler(final TokenRefreshHandler tokenRefreshHandler) {
        mTokenRefreshHandler = tokenRefreshHandler;
    }

    /**
     * This will run the actual request
     *
     * @return {@code TRUE} if successful
     */
    protected boolean runRequest() {
        // A stored redirect target wins over uri(), so the single 302 retry re-enters here with
        // the Location value and never follows a second 302 manually.
        String uri = mUriRedirect != null ? mUriRedirect : uri();

        boolean successful = false;

        if (TextUtils.isEmpty(uri)) {
            Log.e(TAG, "Request Missing URL");
            return successful;
        }

        HttpURLConnection conn = null;
        // Spaces are percent-encoded and newlines dropped before parsing, so "a b\n" becomes
        // "a%20b"; other characters pass through unchanged.
        uri = uri.replaceAll(" ", "%20");
        uri = uri.replaceAll("\n", "");
        final Uri parsed = Uri.parse(uri);
        final String host = parsed.getHost();
        final String scheme = parsed.getScheme();
        // Force https all eventbase urls
        if (!TextUtils.isEmpty(host) && host.contains(COMPANY_DOMAIN) && "http".equals(scheme)) {
            uri = parsed.buildUpon().scheme("https").build().toString();
        }
        try {

            final long _start = System.currentTimeMillis();
            // Should we post data?
            final Object post = onWrite();

            // Ignore processing if we have sent data, but no data is there
            if (post != null && "".equals(post)) {
                successful = true;
                return successful;
            }

            /**
             * Set the default {@link CookieHandler} to accept cookies from all domains
             */
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

            /**
             * Default implementation here is to use HTTP URL Connections
             */

            // Build the basic URL connection
            conn = openConnection(uri);

            // Android specific configuration
            onConfigureConnection(conn);

            // Pin the Eventbase endpoint unless it is exempted
            pinEventbaseEndpoint(conn, parsed);

            // Send any header info
            onSendHeaders(conn);

            // DELETE is set even when onWrite() returns null, because the write branch below only
            // runs when there is a body.
            if (HttpMethod.DELETE.name().equals(writeMethod())) {
                conn.setRequestMethod(HttpMethod.DELETE.name());
            }

            // Deal with write data
            if (post != null) {
                // writeMethod() applies only when there is a body; without one the connection
                // keeps its default method unless it is DELETE.
                conn.setRequestMethod(writeMethod());
                conn.setDoOutput(true);

                byte[] data = null;
                // check if user wants to deal with the data
                if (post instanceof String) {
                    data = ((String) post).getBytes();

                } else if (post instanceof Map) {

                    // The boundary written to the body must match this header value; both come
                    // from BOUNDARY.
                    conn.setRequestProperty(CONTENT_TYPE, "multipart/form-data; charset=UTF-8; boundary=" + BOUNDARY);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    final Map map = (Map) post;
                    dos.writeBytes(TWO_HYPHENS);
                    dos.writeBytes(BOUNDARY);

                    // Values are looked up by key.toString(), so a map with non-String keys may
                    // return null here and that entry is skipped. Entries that are neither Bitmap
                    // nor String are skipped silently.
                    for (Object key : map.keySet()) {
                        final String strKey = key.toString();
                        Object val = map.get(strKey);
                        if (val instanceof Bitmap) {
                            // multipart form data for bitmap
                            dos.write(getBitmapMultipartBytes(strKey, (Bitmap) val));

                        } else if (val instanceof String) {
                            // multipart form data for text fields
                            dos.write(getStringMultipartBytes(strKey, (String) val));
                        }
                    }

                    // Each part already ends with "--" and the boundary, so these two hyphens turn
                    // the last boundary into the closing "--**********--".
                    dos.writeBytes(TWO_HYPHENS);
                    dos.writeBytes(LINE_END);

                    dos.flush();
                    dos.close();

                } else if (post instanceof File) {
                    // File
                    final File f = (File) post;
                    // The stream is read in 500 KB chunks and each chunk is flushed.
                    final FileInputStream fis = new FileInputStream(f);
                    try {
                        // Read file
                        byte[] dataBuffer = new byte[500 * 1024];
                        int bytes;
                        while ((bytes = fis.read(dataBuffer, 0, dataBuffer.length)) > 0) {
                            conn.getOutputStream().write(dataBuffer, 0, bytes);
                            conn.getOutputStream().flush();
                        }
                    } finally {
                        fis.close();
                    }
                }

                // Only the String branch sets data; Map and File bodies are already written above.
                if (data != null) {
                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                }
            }

            conn.connect();

            final int response_code = conn.getResponseCode();
            setResponseCode(response_code);
            // The response message is stored as the error message even on success, so a non-null
            // message here does not mean failure.
            setErrorMessage(conn.getResponseMessage());
            mErrorResponse = null;

            // set defaults (wont be accurate unless they are set in their respective overrides!)
            mError = new HttpError(ERROR_RESPONSE_CODE, response_code);

            // If the subclass handled the response code
            if (onResponseCode(response_code, conn)) {
                successful = true;

            } else {
                // Handle redirect 302
                if (response_code == HttpURLConnection.HTTP_MOVED_TEMP && mUriRedirect == null) {
                    String location = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        mUriRedirect = location;
                        // disconnect conn
                        conn.disconnect();
                        // recall run!
                        successful = runRequest();
                        return successful;
                    }
                }

                // default read the error stream
                saveErrorResponse(conn);

                // do we allow more than response 200?
                if (isResponseCodeValid()) {

                    // habe headers
                    if (onReceiveHeaders(conn)) {

                        onRead(conn);

                        successful = true;
                    }

                } else {

                    onInvalidErrorCode(conn);

                    Log.w(getClass().getSimpleName(), "Accessing " + uri + ": HTTP Error " + getResponseCode() + " - " + getErrorMessage() + " - " + (mErrorResponse != null ? mErrorResponse : ""));
                }
            }

            final long _finish = System.currentTimeMillis();
            // mTimeElapsed is set only when this point is reached, so running() stays true after a
            // 302 retry or an exception unless an error message was set.
            mTimeElapsed = _finish - _start;

        } catch (SocketTimeoutException t) {

            mError = new HttpError(ERROR_TIME_OUT, ERROR_CODE_INVALID);

            Log.w(getClass().getSimpleName(), "msg: timed out runRequest( " + uri + " ), throw: " + t);

            setErrorMessage("Connection timed out");

        } catch (MalformedURLException t) {

            mError = new HttpError(ERROR_MALFORMED_URL, ERROR_CODE_INVALID);

            Log.w(getClass().getSimpleName(), "msg: malformed URL: " + uri + ", throw: " + t);

            // Malformed URLs report the same message as a timeout; the HttpError type tells them
            // apart.
            setErrorMessage("Connection timed out");

        } catch (SSLException t) {

            mError = new HttpError(ERROR_SSL, ERROR_CODE_INVALID);

            Log.e(TAG, "Error", t);
            Log.infoWithHockeyApp(this, "msg: runRequest( " + uri + " )" + t);

            setErrorMessage(t.getMessage());

        } catch (IOException t) {

            mError = new HttpError(ERROR_IO_EXCEPTION, ERROR_CODE_INVALID);

            Log.w(getClass().getSimpleName(), "msg: error runRequest( " + uri + " ), throw: " + t);

            /**
             * If there is an error stream we need to indicate a failure
             */

            if (conn != null) {
                try {
                    // The response code is read again after an IOException so that an HTTP error
                    // seen as an exception still gets recorded.
                    setResponseCode(conn.getResponseCode());

                } catch (IOException ignore) {
                    Log.w(getClass().getSimpleName(), "runRequest", t);
                }
            }

            if (conn != null && conn.getErrorStream() != null) {
                // deal with error stream
                saveErrorResponse(conn);

            } else {
                // Without an error stream, the exception message becomes the error response, so
                // readString() later returns it instead of the body.
                mErrorResponse = t.getMessage();
            }

            // We did not have a valid http response, and didn't understand the error message
            if (getResponseCode() != 0 || !TextUtils.isEmpty(errorResponse())) {

                // We still got an unknown error but make an attempt to read as well
                try {
                    onRead(conn);
                } catch (IOException t2) {
                    Log.e(this, "runRequest", t2);
                }
            }

        } catch (Throwable t) {

            mError = new HttpError(ERROR_UNKNOWN, ERROR_CODE_INVALID);

            Log.e(TAG, "Error", t);
            Log.w(getClass().getSimpleName(), "msg: runRequest( " + uri + " )" + t);

            setErrorMessage(t.getMessage());

            // A Throwable with no message thrown before a connection exists is reported as a
            // timeout.
            if (conn == null && getErrorMessage() == null) {
                setErrorMessage("Connection timed out");
            }

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return successful;
    }

    /**
     * Pins the connection to the Eventbase endpoint key unless the host is exempted
     *
     * @param conn to pin
     */
    private void pinEventbaseEndpoint(HttpURLConnection conn, Uri uri) {
        final String host = uri.getHost();
        // The host is not null-checked here, unlike in runRequest(). Exempt hosts must match
        // exactly, while the domain test is a substring match.
        if (host.contains(COMPANY_DOMAIN)) {
            String[] hostPinningExemptions = Controller.getContext().getResources().getStringArray(R.array.eventbase_host_pinning_exemptions);

            // Disable pinning for exempted endpoints
            for (final String url : hostPinningExemptions) {
                if (url.equals(host)) {
                    return;
                }
            }

            setupSslPinning(conn, Controller.getContext().getString(R.string.eb_endpoint_pin));
        }
    }

    /**
     * Tests swap the connection source through setURLFactory() rather than overriding this.
     */
    protected HttpURLConnection openConnection(String uri) throws IOException {
        return mURLFactory.getHttpURLConnection(uri);
    }

    /**
     * If response code is not a 2xx, or 302 then it's an invalid error code
     * Useful to deal with the network connection (e.g. store cookies)
     * @param conn the http connection
     */
    protected void onInvalidErrorCode(HttpURLConnection conn) {

    }

    /**
     * Each part starts with a CRLF and ends with CRLF, "--" and the boundary, so parts chain after
     * the opening boundary written in runRequest(). Bitmaps are always sent as JPEG at quality
     * 100, named after the key.
     */
    protected byte[] getBitmapMultipartBytes(String key, Bitmap bitmap) throws IOException {
        String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"";
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        output.write(LINE_END.getBytes());
        output.write(contentDisposition.getBytes());
        output.write(LINE_END.getBytes());
        output.write(LINE_END.getBytes());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        output.write(LINE_END.getBytes());
        output.write(TWO_HYPHENS.getBytes());
        output.write(BOUNDARY.getBytes());
        return output.toByteArray();
    }

    /**
     * Text parts use the same layout as bitmap parts and are encoded as UTF-8.
     */
    protected byte[] getStringMultipartBytes(String key, String value) throws UnsupportedEncodingException {

        String str = LINE_END + "Content-Disposition: form-data; name=\"" + key + "\";" + "\r\n"
                + "\r\n" + value + "\r\n--" + BOUNDARY;

        return str.getBytes("UTF-8");
    }

    /**
     * Runs the request, checking the token first if required
     */
    @Override
    public final void run() {

        // store the time
        mSince = new Date();

        // should we do a check?
        boolean isTokenValid = true;

        // Only EXTERNAL has an expiry lookup; other token types keep sinceToken at -1 and are
        // treated as valid.
        if (mCheckToken) {

            long sinceToken = -1;

            if (mTokenType != null) {

                switch (mTokenType) {
                    case EXTERNAL:
                        sinceToken = Sync.getExternalTokenExpire();
                        break;
                }

                if (sinceToken >= 0) {
                    final long now = System.currentTimeMillis();
                    long nextCheck = sinceToken;

                    // The stored expiry is used as an absolute epoch-millisecond deadline.
                    isTokenValid = now < nextCheck;
                }
            }
        }

        if (isTokenValid) {
            final boolean successful = runRequest();
            onFinish(successful);

        } else {

            // We have an expired token, and we should attempt a refresh if we can

            // attempt to refresh our token if we have more attempts remaining
            mRefreshAttempts++;
            if (mTokenRefreshHandler != null && mRefreshAttempts <= 3) {
                // Run the refresh handler
                mTokenRefreshHandler.runOnRefresh(this);

            } else {
                onFinish(false);
            }
        }
    }

    /**
     * This method is called if the onTokenRefreshHandler fails
     */
    public void onTokenRefreshFailed() {
        onFinish(false);
    }

    /**
     * This method is called if the onTokenRefreshHandler succeeds
     * Tasks should override this and make network calls on the controllers thread if necessary
     */
    public void onTokenRefreshSuccess() {
        // A successful refresh re-queues this same instance, so run() checks the token again and
        // counts another attempt if it is still expired.
        ThreadManager.getInstance().run(this);
    }

    /**
     * Checks the token on the network thread
     *
     * @param tokenType the token to check
     * @return this
     */
    public HttpRequest checkToken(TokenType tokenType) {
        mTokenType = tokenType;
        mCheckToken = true;
        return this;
    }

    /**
     * Set the default HTTP timeout value (at least 20s)
     *
     * @param httpTimeoutMilli
     * @return this code
     */
    public HttpRequest setHttpTimeoutMilli(int httpTimeoutMilli) {
        // Values below 20,000 ms are raised to 20,000; for example, 5,000 becomes 20,000 and
        // 30,000 stays 30,000.
        mHttpTimeoutMilli = httpTimeoutMilli < MIN_TIME_OUT_TIME ? MIN_TIME_OUT_TIME : httpTimeoutMilli;
        return this;
    }

    /**
     * Set the default HTTP read timeout value (at least 20s)
     *
     * @param httpReadTimeoutMilli
     * @return this code
     */
    public HttpRequest setHttpReadTimeoutMilli(int httpReadTimeoutMilli) {
        mHttpReadTimeoutMilli = httpReadTimeoutMilli < MIN_TIME_OUT_TIME ? MIN_TIME_OUT_TIME : httpReadTimeoutMilli;
        return this;
    }

    /**
     * URL Connection configuration - requires access to URL connection object
     *
     * @param conn the http url connection
     */
    protected void onConfigureConnection(HttpURLConnection conn) {
        // Automatic redirects are on, so the manual 302 handling in runRequest() only runs when a
        // redirect is not followed here, such as across protocols.
        conn.setInstanceFollowRedirects(true);
        // default is 20s
        conn.setConnectTimeout(mHttpTimeoutMilli);
        conn.setReadTimeout(mHttpReadTimeoutMilli);
    }

    /**
     * For sending headers prior to connecting
     *
     * @param conn the http connection
     * @throws IOException
     */
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        setEventbaseHeaders(conn);
        // this may need to change in future
        conn.setRequestProperty(ACCEPT,"*/*");
        // Request uncompressed responses when configured
        if(Controller.getContext().getResources().getBoolean(R.bool.httpUrlConnection_identity)){
          conn.setRequestProperty(ACCEPT_ENCODING, "identity");
        }
        // The return value is ignored by runRequest().
        return false;
    }

    /**
     * Appends the Eventbase headers to a request if the URL of the request is to Eventbase's domain
     *
     * @param connection required to determine if we should set the Eventbase Headers
     */
    public void setEventbaseHeaders(@NonNull final HttpURLConnection connection) {

        // Add the EB headers if this is an eventbase.com domain
        // however don't send them unless the host contains the domain
        final String host = connection.getURL().getHost();

        // Company headers are sent only to hosts containing the domain, so device identifiers are
        // not sent to other hosts.
        if (TextUtils.isEmpty(host) || !host.contains(COMPANY_DOMAIN)) {
            return;
        }

        final Context context = Controller.getContext();

        // Device ID (Sent out by the API as the deviceID)
        String deviceId = DeviceUtil.getDeviceId(context);
        connection.setRequestProperty(HEADER_EB_DEVICE_ID, deviceId);

        // Set the platform
        connection.setRequestProperty(HEADER_EB_PLATFORM,
                "Android");

        // Set the platform version
        connection.setRequestProperty(HEADER_EB_PLATFORM_VERSION,
                android.os.Build.VERSION.RELEASE);

        // Set device
        connection.setRequestProperty(HEADER_EB_DEVICE,
                android.os.Build.DEVICE);

        // App  ID
        connection.setRequestProperty(HEADER_EB_APP_ID,
                context.getPackageName());

        // product frameworkBuildVersion
        connection.setRequestProperty(HEADER_EB_PRODUCT_VERSION,
                context.getString(R.string.product_version));

        // package frameworkBuildVersion
        connection.setRequestProperty(HEADER_EB_BUILD,
                Integer.toString(Util.getVersionCode()));

        // CID - this may or may not be set
        connection.setRequestProperty(HEADER_EB_CID,
                Model.getCID(context));

        // PID
        connection.setRequestProperty(HEADER_EB_PID,
                Model.getPid());

        // Database version
        connection.setRequestProperty(HEADER_EB_SCHEDULE,
                Integer.toString(Database.getDatabaseVersion()));

        // What version are we on for attendees?
        connection.setRequestProperty(HEADER_EB_ATTENDEES,
                AttendeeApi.getInstance().getCurrentDBVersion(context));

        // Set out user-agent header
        setEventbaseUserAgent(connection);
    }

    /**
     * Returns the Eventbase User Agent
     *
     * @return the user agent string
     */
    @NonNull
    public static String getEventbaseUserAgent() {
        final Context context = Controller.getContext();

        // The fixed device and app part is built once per process and cached. CID, PID and
        // database versions are added on every call because they can change.
        if (sEventbaseUserAgent == null) {
            sEventbaseUserAgent = String.format("Eventbase (" +
                            "DeviceID=%s; " +
                            "Platform=Android; " +
                            "PlatformVersion=%s; " +
                            "Device=%s; " +
                            "AppID=%s; " +
                            "ProductVersion=%s; " +
                            "Build=%s; ",
                    DeviceUtil.getDeviceId(context),
                    android.os.Build.VERSION.RELEASE,
                    android.os.Build.DEVICE,
                    context.getPackageName(),
                    context.getString(R.string.product_version),
                    Integer.toString(Util.getVersionCode()));
        }

        return sEventbaseUserAgent + String.format(
                "CID=%s; " +
                        "PID=%s; " +
                        "Schedule=%s; " + // database version number
                        "Attendees=%s; " + // attendee database version
                        ")",
                Model.getCID(context),
                Model.getPid(),
                Database.getDatabaseVersion(),
                AttendeeApi.getInstance().getCurrentDBVersion(context));
    }

    /**
     * Sets the user agent header
     *
     * @param connection required to set the header
     */
    protected void setEventbaseUserAgent(@NonNull final HttpURLConnection connection) {
        connection.setRequestProperty(HEADER_USER_AGENT, getEventbaseUserAgent());
    }

    /**
     * Provide basic authentication for an HTTP request
     *
     * @param conn     the connection
     * @param account  the account name
     * @param password the password
     * @throws IOException
     */
    protected void set_basic_auth(HttpURLConnection conn, String account, String password) throws IOException {

        // Encoded with the platform default charset and without line breaks, as a single header
        // value requires.
        String auth_string = account + ":" + password;

        // encode the string
        String encoded_auth = Base64.encodeToString(auth_string.getBytes(), Base64.NO_WRAP);

        String auth_header = "Basic " + encoded_auth;

        conn.setRequestProperty("Authorization", auth_header);
    }

    /**
     * Write to the connection
     *
     * @param conn the connection to write
     * @throws IOException
     */
    protected void onPost(HttpURLConnection conn) throws IOException {
    }

    /**
     * Called with the response code. Returning true marks the request as successful
     * and skips the default processing; otherwise onReceiveHeaders is called for a valid
     * response code and, if it returns true, onRead is called
     *
     * @param response_code the response code
     * @param conn          the http connection
     * @return boolean TRUE if the request was successful
     * @throws IOException
     */
    protected boolean onResponseCode(int response_code, HttpURLConnection conn) throws IOException {

        return false;
    }

    /**
     * Override to receive headers
     *
     * @param conn the http connection
     * @return true if the header information was successfully read and onRead should be called
     * @throws IOException
     */
    protected boolean onReceiveHeaders(HttpURLConnection conn) throws IOException {
        return true;
    }

    /**
     * If the response code is valid then read is called immediately afterwards
     * This is the basic file/string/json/xml reader
     *
     * @param conn the http connection
     * @throws IOException
     */
    protected void onRead(HttpURLConnection conn) throws IOException {
    }

    /**
     * Return the bitmap to save or use
     *
     * @return the bitmap, {@code null} by default
     */
    protected Bitmap image() {
        return null;
    }

    /**
     * Should find a better way to do it. We shouldn't need to create a new variable
     * just because we want a string from an InputStream
     *
     * @param conn
     * @return String serialised from the InputStream
     * @throws IOException
     */
    protected String readString(HttpURLConnection conn) throws IOException {

        String result = null;
        final String error_res = errorResponse();

        // A saved error response is returned in place of the body, and the input stream is never
        // opened.
        if (TextUtils.isEmpty(error_res)) {
            InputStream is = conn.getInputStream();

            if (is != null) {
                final String encoding = conn.getHeaderField(CONTENT_ENCODING);
                // Only an exact "gzip" encoding is unwrapped; other encodings are returned raw.
                // Bytes are decoded with the platform default charset.
                final boolean isGzip = TextUtils.equals(encoding, "gzip");

                if (isGzip) {
                    is = new GZIPInputStream(is);
                }

                final byte[] bytes = DataUtil.bytesFromStream(is);
                result = new String(bytes);
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w("readString", e.toString());
                }
            }

        } else {
            result = error_res;
        }

        return result;
    }

    /**
     * Pins an HTTPS connection to the given public key
     *
     * @param conn
     * @param sslPublicKey
     */
    public void setupSslPinning(@Nullable final HttpURLConnection conn, @Nullable final String sslPublicKey) {
        if (conn instanceof HttpsURLConnection) { // Check if we are using HTTPS connection
            final HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

            TrustManager[] tm = null;
            // If the key is empty, tm stays null and the socket factory is created without it; a
            // pinning trust manager that cannot be built fails the request.
            if (Util.hasValue(sslPublicKey)) {
                try {
                    tm = new TrustManager[]{new PublicKeyPinningTrustManager(sslPublicKey)};

                } catch (Exception e) {
                    Log.e(TAG, "onConfigureConnection", e);
                    throw new IllegalStateException("pinning trust manager not created", e);
                }
            }

            try {
                final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(tm);
                httpsConn.setSSLSocketFactory(tlsSocketFactory);

            } catch (KeyManagementException e) {
                Log.e(TAG, "Key error creating TlsSocketFactory", e);

            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Algorithm error creating TlsSocketFactory", e);

            }
        }
    }

    public static class HttpError {

        /**
         * This default is always overwritten by the constructor.
         */
        public int type = ERROR_CODE_INVALID;
        public int errorCode;

        public HttpError(int type, int errorCode) {
            this.type = type;
            this.errorCode = errorCode;
        }
    }

}
