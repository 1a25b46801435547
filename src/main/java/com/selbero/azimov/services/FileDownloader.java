/*
 * Downloads a URL into a destination file as a queued HTTP task, and keeps the response headers
 * serialized beside it in a file with the .header suffix so that a later run can resume or
 * revalidate. Before the request, runRequest compares the stored ETag and Content-Length with the
 * partial file on disk and sets a byte Range when HttpHeadRequest.getHttpHead reports the same
 * ETag. onSendHeaders then sends either that Range or conditional validation headers. onRead
 * writes the body through StreamFromStream, appending on a 206 and writing to a separate .gzip
 * file when the response is gzip-encoded. HTTPS connections can be restricted to a pinned RSA
 * modulus through pinWithCert.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;

import com.pritelor.core.http.TlsSocketFactory;
import com.selbero.azimov.enums.NetworkPriority;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

/**
 * Task given to schedule a file downloading.
 */

public class FileDownloader extends HttpRequest {
    private static final String TAG = "FileDownloader";

    /**
     * Final target file; the stored headers live at its path plus HEADER_FILE_SUFFIX, and a gzip
     * body is written at its path plus .gzip.
     */
    private File mDestination;
    private final String mUri;
    /**
     * Set only by runRequest when a partial file can be resumed, e.g. "bytes=4096-" for 4096 bytes
     * already on disk; while non-null, onSendHeaders sends it instead of the validation headers.
     */
    private String mRange;
    private OnProgressListener mFirstFileDownloadingListener;
    /**
     * Stays null until onRead creates it, so addFileDownloadingListener does nothing before the
     * body starts arriving.
     */
    private StreamFromStream mStreamFromStream;
    /**
     * When true, onSendHeaders adds an Authorization header taken from mAuthToken if it is
     * non-empty, or else from Sync.getToken(mPid).
     */
    private boolean mAuthRequired;
    private String mAuthToken;
    /**
     * If non-empty, onReceiveHeaders rejects any response whose lower-cased Content-Type does not
     * contain this value; the value itself is not lower-cased, so it has to be given in lower case
     * to match.
     */
    private String mContentType;
    private OnFinishListener mOnFinishListener;
    /**
     * Defaults to true and only matters when no Range is being sent.
     */
    private boolean mSendValidationHeader;
    /**
     * Expected RSA modulus in hex; when it has a value, onConfigureConnection installs a
     * PublicKeyPinningTrustManager built from it.
     */
    private String mPinWithCert;
    public static final String HEADER_FILE_SUFFIX = ".header";

    public FileDownloader(File downloadingResultFile, String sourcePath, OnProgressListener fileDownloadingListener) {
        this(downloadingResultFile, sourcePath, fileDownloadingListener, NetworkPriority.NONE);
    }

    /**
     * The downloading process can be paused and resumed using different FileDownloader tasks for the same downloadingResultFile and sourcePath.
     */
    public FileDownloader(File downloadingResultFile, String sourcePath, OnProgressListener firstFileDownloadingListener,
                          NetworkPriority priority) {
        super(priority);
        mDestination = downloadingResultFile;
        mUri = sourcePath;
        mFirstFileDownloadingListener = firstFileDownloadingListener;
        // Authentication is off and validation headers are on unless a later constructor or a
        // setter changes them.
        mAuthRequired = false;
        mSendValidationHeader = true;
    }

    /**
     * A on finish listener responds to the finishing of the task.
     */
    public FileDownloader(File downloadingResultFile, String sourcePath, OnProgressListener firstFileDownloadingListener,
                          OnFinishListener firstOnFinishListener) {
        // Chains through the constructor without a priority, so this task runs with
        // NetworkPriority.NONE.
        this(downloadingResultFile, sourcePath, firstFileDownloadingListener);
        mOnFinishListener = firstOnFinishListener;
    }

    public FileDownloader(File downloadingResultFile, String sourcePath,
                          OnProgressListener firstFileDownloadingListener,
                          boolean authRequired, String contentType) {
        this(downloadingResultFile, sourcePath, firstFileDownloadingListener);
        mAuthRequired = authRequired;
        mContentType = contentType;
    }


    /**
     * Adds a new FileDownloadingListener if this task is running now.
     */
    public void addFileDownloadingListener(OnProgressListener fileDownloadingListener) {
        // A listener passed in before onRead has created the copier is ignored.
        if (mStreamFromStream != null) {
            mStreamFromStream.addFileDownloadingListener(fileDownloadingListener);
        }
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    /**
     * Turning this off makes the request unconditional when there is no Range to resume.
     */
    public void setSendValidationHeader(boolean sendValidationHeader) { mSendValidationHeader = sendValidationHeader; }

    public void pinWithCert(String pinWithExternalCert) {
        // Read in onConfigureConnection, so it must be set before the connection is configured.
        mPinWithCert = pinWithExternalCert;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    protected boolean runRequest() {
        // A partial file is only trusted when the stored headers give an ETag and a positive
        // Content-Length. For example, a stored Content-Length of 10000, 4096 bytes on disk and an
        // unchanged remote ETag give the Range bytes=4096-; a changed or missing remote ETag
        // deletes the partial file and ends this run without a GET.
        Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
        if (headerFieldsLocal != null) {
            // checking Content-Length header
            String localHeaderETag = getHeaderFieldString(headerFieldsLocal, "ETag");
            Integer localHeaderContentLength = MathUtil.parseInteger(getHeaderFieldString(headerFieldsLocal, "Content-Length"), null);
            // without an ETag and a Content-Length the amount of bytes downloaded can not be trusted
            if (!TextUtils.isEmpty(localHeaderETag)
                    && localHeaderContentLength != null && localHeaderContentLength > 0) {
                boolean isGZip = isContentEncodingGZip(headerFieldsLocal);
                File currentDownloadedFile;
                // A gzip response is stored compressed at the .gzip path, so that file's length is
                // the one compared with the stored Content-Length.
                if (isGZip) {
                    currentDownloadedFile = new File(mDestination.getAbsolutePath() + ".gzip");
                } else {
                    currentDownloadedFile = mDestination;
                }
                if (currentDownloadedFile.exists()) {
                    long localFileLength = currentDownloadedFile.length();
                    // file is not complete
                    if (localHeaderContentLength > localFileLength) {
                        // When the file is already at least Content-Length bytes long, no Range is
                        // set and the normal request runs with its validation headers.
                        HttpHeadRequest.HeadParams headerFieldsRemote = HttpHeadRequest.getHttpHead(uri());
                        if (headerFieldsRemote != null && headerFieldsRemote.eTag != null && localHeaderETag.equalsIgnoreCase(headerFieldsRemote.eTag)) {
                            // resuming downloading
                            mRange = "bytes=" + localFileLength + "-";
                        } else {
                            // remote file changed, the partial download is discarded
                            currentDownloadedFile.delete();
                            // No request is made. The header file stays, so the next run finds the
                            // stored ETag but no partial file and goes on to a full request.
                            return false;
                        }
                    }
                }
            }
        }
        return super.runRequest();
    }

    private boolean isContentEncodingGZip(Map<String, List<String>> headerFieldsLocal) {
        String localHeaderContentEncoding = getHeaderFieldString(headerFieldsLocal, "Content-Encoding");
        // A missing Content-Encoding counts as not gzip.
        return localHeaderContentEncoding != null ? localHeaderContentEncoding.equalsIgnoreCase("gzip") : false;
    }

    private String getHeaderFieldString(Map<String, List<String>> headerFields, String field) {
        // Returns the first value of the named header, matched case-insensitively. A null map, a
        // missing name or an empty value list gives null; the null-keyed status-line entry never
        // matches; if several keys differ only in case, the last one iterated wins.
        List<String> values;
        String value = null;
        // header names are case-insensitive (servers may send "Etag", "content-length")
        for (Map.Entry<String, List<String>> entry : headerFields == null ? new HashMap<String, List<String>>().entrySet() : headerFields.entrySet()) {
            if (field.equalsIgnoreCase(entry.getKey()) && (values = entry.getValue()) != null && values.size() > 0) {
                value = values.get(0);
            }
        }
        return value;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection urlConnection) throws IOException {
        // gzip is always offered; a gzip answer is written to the .gzip file and handed to
        // StreamFromStream through setGzipDownload.
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        // A Range and the conditional headers are never sent together.
        if (mRange == null) {
            if (mSendValidationHeader) {
                sendValidationHeaders(urlConnection);
            }
        } else {
            urlConnection.setRequestProperty("Range", mRange);
        }
        if (mAuthRequired) {
            String token;
            if (TextUtils.isEmpty(mAuthToken)) {
                token = Sync.getToken(mPid);
            } else {
                token = mAuthToken;
            }
            urlConnection.setRequestProperty("Authorization", token);
        }
        return super.onSendHeaders(urlConnection);
    }

    /**
     * Builds a conditional request from the stored headers so that an unchanged file can be
     * answered with 304 instead of a body.
     */
    protected void sendValidationHeaders(HttpURLConnection urlConnection) {
        Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
        Integer localHeaderContentLength = MathUtil.parseInteger(getHeaderFieldString(headerFieldsLocal, "Content-Length"), null);
        File downloadedFile = isContentEncodingGZip(headerFieldsLocal) ? new File(mDestination.getAbsolutePath() + ".gzip") : mDestination;
        // For example, a stored Content-Length of 10000 with a 4096-byte file counts as
        // incomplete; a missing stored length or a missing file never counts as incomplete.
        boolean downloadIncomplete = localHeaderContentLength != null && downloadedFile.exists() && localHeaderContentLength > downloadedFile.length();
        // If-Modified-Since is sent only when the destination file exists and no interrupted
        // download left it short of the stored Content-Length, while If-None-Match depends only on
        // a stored ETag.
        if (mDestination.exists() && !downloadIncomplete) {
            String lastModified;
            // With no header file, the local file's own modification time is used, formatted in
            // GMT.
            if (headerFieldsLocal != null) {
                // using Last-Modified date
                lastModified = getHeaderFieldString(headerFieldsLocal, "Last-Modified");
            } else {
                // using the last modified date of the local file
                Date fileLastmodifiedDate = new Date(mDestination.lastModified());
                lastModified = fileLastmodifiedDate.toGMTString();
            }
            urlConnection.setRequestProperty("If-Modified-Since", lastModified);
        }
        String localETag = getHeaderFieldString(headerFieldsLocal, "ETag");
        // If-None-Match is sent whenever a stored ETag exists, even if the destination file is
        // missing.
        if (localETag != null) {
            urlConnection.setRequestProperty("If-None-Match", localETag);
        }
    }

    @Override
    protected boolean onResponseCode(int responseCode, HttpURLConnection urlConnection) throws IOException {
        return super.onResponseCode(responseCode, urlConnection);
    }

    @Override
    public void onRead(HttpURLConnection urlConnection) throws IOException {
        // The body is copied only when errorResponse() is empty; otherwise nothing is written.
        String errorResponse = errorResponse();
        if (TextUtils.isEmpty(errorResponse)) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = urlConnection.getInputStream();
                int contentLength = urlConnection.getContentLength();
                String headerContentEncoding = urlConnection.getHeaderField("Content-Encoding");
                String headerContentMD5 = urlConnection.getHeaderField("Content-MD5");
                String headerETag = urlConnection.getHeaderField("ETag");
                // resumingDownloading is true for HTTP 206. A 206 is copied only when its ETag
                // matches the stored one; otherwise nothing is written and the partial file is
                // left as it is.
                boolean resumingDownloading = urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                // check if ETag sent by the server is still the same, then proceed the download
                if (!resumingDownloading
                        || (headerETag != null && headerETag.equalsIgnoreCase(getHeaderFieldString(loadHeadersFromFile(), "ETag")))) {
                    Map<String, List<String>> headerFieldsRemote = urlConnection.getHeaderFields();
                    // downloading the response; a 206 keeps the stored headers, whose Content-Length
                    // is the whole file's and not only the rest's
                    if (!resumingDownloading) {
                        saveHeadersToFile(headerFieldsRemote);
                    }
                    File fileOutputStreamDestination = mDestination;
                    boolean isGzip = false;
                    if ("gzip".equalsIgnoreCase(headerContentEncoding)) {
                        isGzip = true;
                        fileOutputStreamDestination = new File(mDestination.getAbsolutePath() + ".gzip");
                    }
                    if (!fileOutputStreamDestination.exists()) {
                        fileOutputStreamDestination.createNewFile();
                    }
                    // On a 206 the existing length is passed on as the starting progress, so listeners
                    // see resumed downloads continue from the bytes already on disk.
                    long contentDownloaded = resumingDownloading ? fileOutputStreamDestination.length() : 0;
                    // Append mode is used only on a 206, so a full 200 response overwrites any
                    // earlier content.
                    outputStream = new FileOutputStream(fileOutputStreamDestination, resumingDownloading);
                    // contentLength is the Content-Length of this response, which on a 206 covers
                    // only the remaining bytes, or -1 when the server sent none; contentDownloaded
                    // is the count of bytes already on disk.
                    mStreamFromStream =
                            new StreamFromStream(outputStream, inputStream, mFirstFileDownloadingListener, contentDownloaded, contentLength, mDestination);
                    if (isGzip) {
                        mStreamFromStream.setGzipDownload(fileOutputStreamDestination);
                    }
                    mStreamFromStream.setContentMD5(headerContentMD5);
                    // Both streams are closed in the finally block as soon as start() returns.
                    mStreamFromStream.start();
                }
            } finally {
                // Close failures are only logged, so they do not replace an exception thrown by
                // the copy.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "onRead could not close output: " + e.getMessage());
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "onRead could not close input: " + e.getMessage());
                    }
                }
            }
        }
    }

    private void saveHeadersToFile(Map<String, List<String>> headerFields) {
        // Copied into a HashMap before Java serialization because the connection's map need not be
        // serializable; the null-keyed status-line entry is kept, since HashMap accepts a null
        // key.
        Map<String, List<String>> headerFieldsSerializeable = new HashMap();
        headerFieldsSerializeable.putAll(headerFields);
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        try {
            fileOut = new FileOutputStream(mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX);
        } catch (FileNotFoundException e) {
            // Failures here are only logged; without a header file, later runs neither resume nor
            // send header-based validation.
            Log.d(TAG, "saveHeadersToFile: " + e.getMessage());
        }
        if (fileOut != null) {
            try {
                objectOut = new ObjectOutputStream(fileOut);
                objectOut.writeObject(headerFieldsSerializeable);
            } catch (IOException e) {
                Log.d(TAG, "saveHeadersToFile: " + e.getMessage());
            } finally {
                if (objectOut != null) {
                    try {
                        objectOut.close();
                    } catch (IOException e) {
                        Log.d(TAG, "saveHeadersToFile: " + e.getMessage());
                    }
                }
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        Log.d(TAG, "saveHeadersToFile: " + e.getMessage());
                    }
                }
            }
        }
    }

    private Map<String, List<String>> loadHeadersFromFile() {
        // Returns null when the header file is missing or cannot be opened or deserialized, and
        // callers treat null as having no stored headers.
        String fileHeaderPath = mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX;
        File fileDestinationHeader = new File(fileHeaderPath);
        HashMap<String, List<String>> stringListMapTemp = null;
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        if (fileDestinationHeader.exists()) {
            try {
                fileIn = new FileInputStream(fileHeaderPath);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "loadHeadersFromFile: " + e.getMessage());
            }
            if (fileIn != null) {
                try {
                    objectIn = new ObjectInputStream(fileIn);
                    stringListMapTemp = (HashMap<String, List<String>>) objectIn.readObject();
                } catch (IOException e) {
                    Log.d(TAG, "loadHeadersFromFile: " + e.getMessage());
                } catch (ClassNotFoundException e) {
                    Log.d(TAG, "loadHeadersFromFile: " + e.getMessage());
                } finally {
                    if (objectIn != null) {
                        try {
                            objectIn.close();
                        } catch (IOException e) {
                            Log.d(TAG, "loadHeadersFromFile: " + e.getMessage());
                        }
                    }
                    if (fileIn != null) {
                        try {
                            fileIn.close();
                        } catch (IOException e) {
                            Log.d(TAG, "loadHeadersFromFile: " + e.getMessage());
                        }
                    }
                }
            }
        }
        Map<String, List<String>> stringListMap = null;
        if (stringListMapTemp != null) {
            stringListMap = new HashMap<>();
            stringListMap.putAll(stringListMapTemp);
        }
        return stringListMap;
    }

    public static boolean deleteFileAndHeader(String absoluteFilePath) {
        // Returns true if at least one of the two deletions succeeded.
        boolean success = false;
        File downloadedFile = new File(absoluteFilePath);
        success |= downloadedFile.delete();
        File fileDestinationHeader = new File(absoluteFilePath + FileDownloader.HEADER_FILE_SUFFIX);
        success |= fileDestinationHeader.delete();
        return success;
    }

    @Override
    protected void onFinish(boolean success) {
        // The finish listener is optional; without one the result is dropped.
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(success);
        }
    }

    @Override
    protected boolean onReceiveHeaders(HttpURLConnection urlConnection) throws IOException {
        // Returning false together with an error message rejects the response. For example,
        // mContentType "application/pdf" accepts "Application/PDF" because the header is
        // lower-cased, but a missing Content-Type is rejected.
        boolean clientValidation = true;
        if (!TextUtils.isEmpty(mContentType)) {
            if (urlConnection.getHeaderField("Content-Type") == null ||
                    !urlConnection.getHeaderField("Content-Type").toLowerCase().contains(mContentType)) {
                setErrorMessage("incompatible file content");
                clientValidation = false;
            }
        }
        return clientValidation;
    }

    /**
     * Returns a file downloader task for the given url if it is already enqueued or null if it isn't.
     */
    public static FileDownloader getFileDownloaderTask(String downloadUrl) {
        // Lets a caller attach to an already scheduled download through addFileDownloadingListener
        // instead of enqueuing a second one; a scheduled task of another type gives null.
        FileDownloader fileDownloader = null;
        Task taskRunning = HttpQueue.getInstance().getTaskScheduled(downloadUrl);
        if (taskRunning != null && taskRunning instanceof FileDownloader) {
            fileDownloader = (FileDownloader) taskRunning;
        }
        return fileDownloader;
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection urlConnection) {
        super.onConfigureConnection(urlConnection);
        // Only HTTPS connections get the TLS socket factory; with no pin, tm stays null when the
        // factory is built.
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            TrustManager[] tm = null;
            // should pin with external cert?
            if (Util.hasValue(mPinWithCert)) {
                try {
                    tm = new TrustManager[]{new PublicKeyPinningTrustManager(mPinWithCert)};
                } catch (Exception e) {
                    Log.d(TAG, "onConfigureConnection: " + e.getMessage());
                    // without its pinning trust manager the connection must not go on with default trust
                    throw new IllegalStateException("pinning trust manager not created", e);
                }
            }
            try {
                httpsUrlConnection.setSSLSocketFactory(new TlsSocketFactory(tm));
            } catch (KeyManagementException e) {
                Log.d(TAG, "Key error creating TlsSocketFactory: " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.d(TAG, "Algorithm error creating TlsSocketFactory: " + e.getMessage());
            }
        }
    }

    public File getDestination() {
        return mDestination;
    }

    public void setAuthToken(String authToken) {
        // Replaces the token looked up through Sync; an empty string falls back to that lookup.
        mAuthToken = authToken;
    }


}
