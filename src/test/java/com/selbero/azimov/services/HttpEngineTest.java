/*
 * Robolectric tests of FileDownloader and the API request builders against an EventServer. setUp
 * resets the app's data, starts a fresh server and aims downloads at guide.bin in the app's files
 * directory. Beside that file the downloader keeps a ".gzip" body while a transfer is unfinished,
 * plus a header file holding the response headers as a serialized map, which header() reads back.
 * Downloads run through run() and are checked right after it returns, while API requests call back
 * later and are awaited on a latch in json(). The partial() helper forges broken-off gzip bodies
 * to drive resuming.
 */
package com.selbero.azimov.services;

import static com.selbero.azimov.model.DbUpdateSupport.PID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selbero.azimov.model.DbUpdateSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import eventserver.EventServer;

/** HttpRequest, FileDownloader and the request builders against the event server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

    private EventServer mServer;
    private File mDest;

    @Before
    public void setUp() throws Exception {
        DbUpdateSupport.resetApp();
        mServer = new EventServer(0);
        mServer.start();
        mDest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guide.bin");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void fileDownloadUnzipsChecksMd5FollowsAMoveAndRevalidates() throws Exception {
        // Seed 1 fixes the bytes, and half of them are 'a', so the body compresses under gzip as
        // the Content-Encoding check below expects.
        byte[] content = serve("docs/guide.bin", 1);
        // The download asks for latest.bin, which the server answers with a move to guide.bin, so
        // the downloader has to follow it.
        mServer.addMovedFile("docs/latest.bin", "docs/guide.bin");
        List<long[]> progress = new ArrayList<>();
        boolean[] finished = new boolean[1];
        // Each progress call is kept as {done, total}, and the last one must show both equal; the
        // finish listener records success.
        FileDownloader download = new FileDownloader(mDest, url("docs/latest.bin"),
                (done, total) -> progress.add(new long[]{done, total}), ok -> finished[0] = ok);
        download.run();
        assertTrue(finished[0]);
        assertArrayEquals(content, Files.readAllBytes(mDest.toPath()));
        assertFalse("gzip body removed once unpacked", new File(mDest + ".gzip").exists());
        long[] last = progress.get(progress.size() - 1);
        assertEquals(last[0], last[1]);
        // The ETag and Content-Encoding are read from the stored header file, not from a
        // connection.
        String eTag = header("ETag");
        assertNotNull(eTag);
        assertEquals("gzip", header("Content-Encoding"));

        // unchanged on the server: If-None-Match answers 304, the file stays
        FileDownloader again = new FileDownloader(mDest, url("docs/guide.bin"), null);
        // Same file by the direct URL with no listeners; the stored ETag makes this run a
        // revalidation.
        again.run();
        assertEquals(304, again.getResponseCode());
        assertArrayEquals(content, Files.readAllBytes(mDest.toPath()));
    }

    @Test
    public void partialDownloadResumesWithRangeOnlyWhileTheETagHolds() throws Exception {
        // A complete download of the seed 2 version leaves its ETag in the header file.
        serve("docs/guide.bin", 2);
        new FileDownloader(mDest, url("docs/guide.bin"), null).run();

        // the file changed on the server: the partial body is dropped and the next run starts over
        byte[] changed = serve("docs/guide.bin", 3);
        // Seed 3 changes the bytes under the same path. partial() saves two thirds of the new gzip
        // body while the header file still holds the old ETag, so this run must drop the body
        // rather than append to it.
        partial(false);
        FileDownloader stale = new FileDownloader(mDest, url("docs/guide.bin"), null);
        stale.run();
        assertFalse(new File(mDest + ".gzip").exists());
        // A fresh run fetches the whole changed file and stores its headers.
        new FileDownloader(mDest, url("docs/guide.bin"), null).run();
        assertArrayEquals(changed, Files.readAllBytes(mDest.toPath()));

        // same ETag: only the rest is asked for (206) and appended
        partial(false);
        // The partial body and the stored ETag now belong to the same version, so only the missing
        // bytes are asked for.
        FileDownloader resume = new FileDownloader(mDest, url("docs/guide.bin"), null);
        resume.run();
        assertEquals(206, resume.getResponseCode());
        assertArrayEquals(changed, Files.readAllBytes(mDest.toPath()));

        // broken off again: the stored length is still the whole file's, so it resumes again
        partial(false);
        FileDownloader again = new FileDownloader(mDest, url("docs/guide.bin"), null);
        again.run();
        assertEquals(206, again.getResponseCode());
        assertArrayEquals(changed, Files.readAllBytes(mDest.toPath()));

        // a damaged partial body fails the Content-MD5 check and is removed
        FileDownloader.deleteFileAndHeader(mDest.getPath());
        new FileDownloader(mDest, url("docs/guide.bin"), null).run();
        partial(true);
        // Starts true, so the assertFalse below proves the listener was called with false.
        boolean[] finished = {true};
        new FileDownloader(mDest, url("docs/guide.bin"), null, ok -> finished[0] = ok).run();
        assertFalse(finished[0]);
        assertFalse(new File(mDest + ".gzip").exists());
        assertFalse(mDest.exists());
    }

    @Test
    public void brokenDownloadWithoutETagIsFetchedAgainNotRevalidated() throws Exception {
        // Seed 4 random bytes with nothing replaced, served as they are by the handler below.
        byte[] content = new byte[200_000];
        new Random(4).nextBytes(content);
        String modified = "Mon, 01 Jul 2024 10:00:00 GMT";
        // Counts full responses; the first writes content.length / 2 = 100000 of the declared
        // 200000 bytes and closes, breaking the transfer off.
        int[] gets = {0};
        // a server that sends no ETag; the first transfer breaks off half way
        mServer.handle("/files/plain/", ex -> {
            ex.getResponseHeaders().set("Last-Modified", modified);
            // Answers 304 only when If-Modified-Since repeats the Last-Modified string exactly.
            if (modified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
                ex.sendResponseHeaders(304, -1);
            } else {
                ex.sendResponseHeaders(200, content.length);
                ex.getResponseBody().write(content, 0, gets[0]++ == 0 ? content.length / 2 : content.length);
            }
            ex.close();
        });
        String plain = mServer.getBaseUrl() + "files/plain/guide.bin";
        new FileDownloader(mDest, plain, null).run();
        assertEquals(content.length / 2, mDest.length());
        // Revalidating the half file by If-Modified-Since would answer 304 and keep it, so this
        // run must fetch the whole body, which the second 200 supplies.
        new FileDownloader(mDest, plain, null).run();
        assertArrayEquals(content, Files.readAllBytes(mDest.toPath()));

        // once complete it is revalidated as before
        FileDownloader current = new FileDownloader(mDest, plain, null);
        // The file is complete now, so the same Last-Modified gives 304.
        current.run();
        assertEquals(304, current.getResponseCode());
    }

    @Test
    public void requestBuildersSendValuesJsonAndTheSyncToken() throws Exception {
        // The server gets an event database, one account and an attendee database file for PID.
        mServer.addDatabase(PID, 2, DbUpdateSupport.eventDb(2, "Discover"));
        mServer.addAccount("ann@example.org", "secret", 7);
        File attendees = File.createTempFile("attendees", ".sqlite");
        Files.write(attendees.toPath(), "attendee data".getBytes());
        mServer.setAttendeeDatabase(PID, attendees);
        Map<String, Object> check = new HashMap<>();
        // db_version and build go out as query values of a GET, and the reply's type is expected
        // to be "sqlite".
        check.put("db_version", 1);
        check.put("build", 1);
        assertEquals("sqlite", json(EbApiRequest.with(RuntimeEnvironment.getApplication(), api("database"))
                .withValues(check).asGet()).optString("type"));

        Map<String, Object> wrong = new HashMap<>();
        wrong.put("username", "ann@example.org");
        wrong.put("password", "nope");
        // The same map sent as a JSON body: a wrong password gives error_code 4010 and the right
        // one gives a token.
        assertEquals(4010, json(EbApiRequest.with(RuntimeEnvironment.getApplication(), api("attendee/login"))
                .withValues(wrong).withRequestAsJSON()).optInt("error_code"));
        wrong.put("password", "secret");
        String token = json(EbApiRequest.with(RuntimeEnvironment.getApplication(), api("attendee/login"))
                .withValues(wrong).withRequestAsJSON()).getString("token");

        // the attendee token from Sync goes with event server requests and authorised downloads
        Sync.getSharedPrefs(PID).edit().putString(Sync.PREF_TOKEN, token).commit();
        // optString with a null default gives null for a missing key, so "" shows the reply holds
        // a first_name field set to empty.
        assertEquals("", json(EbApiRequest.with(RuntimeEnvironment.getApplication(), api("attendee/profile"))
                .withRequestAsJSON()).optString("first_name", null));
        boolean[] finished = new boolean[1];
        // Here the finish listener is set by the setter after construction rather than passed in.
        FileDownloader download = new FileDownloader(mDest, api("attendee/database"), null, true, null);
        download.setOnFinishListener(ok -> finished[0] = ok);
        download.run();
        assertTrue(finished[0]);
        assertEquals("attendee data", new String(Files.readAllBytes(mDest.toPath())));
    }

    @Test
    public void expiredExternalTokenIsRefreshedAtMostThreeTimes() throws Exception {
        mServer.addDatabase(PID, 2, DbUpdateSupport.eventDb(2, "Discover"));
        android.content.SharedPreferences ext = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SyncExt_" + PID, 0);
        // The external token's expiry is set one second in the past in the "SyncExt_" preferences
        // for PID, so the request finds it expired.
        ext.edit().putLong(Sync.PREF_EXTERNAL_TOKEN_EXPIRE, System.currentTimeMillis() - 1000).commit();
        int[] refreshes = new int[1];
        ApiRequest failing = EbApiRequest.with(RuntimeEnvironment.getApplication(), api("database")).asGet();
        // This handler counts calls and reports success without moving the expiry, so the token
        // stays expired; after three refreshes the request gives up and the listener gets a null
        // body.
        failing.withRefreshHandler(request -> {
            refreshes[0]++;
            request.onTokenRefreshSuccess();
        });
        failing.checkToken(HttpRequest.TokenType.EXTERNAL);
        assertEquals(null, json(failing));
        assertEquals(3, refreshes[0]);

        ApiRequest refreshed = EbApiRequest.with(RuntimeEnvironment.getApplication(), api("database")).asGet();
        refreshed.withRefreshHandler(request -> {
            // Here the expiry moves a minute ahead before success is reported, so the request goes
            // on and gets the database answer.
            ext.edit().putLong(Sync.PREF_EXTERNAL_TOKEN_EXPIRE, System.currentTimeMillis() + 60000).commit();
            request.onTokenRefreshSuccess();
        });
        refreshed.checkToken(HttpRequest.TokenType.EXTERNAL);
        assertEquals("sqlite", json(refreshed).optString("type"));
    }

    /** Starts the request and waits for its JSON listener (null body: null). */
    private static JSONObject json(ApiRequest request) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> result = new AtomicReference<>();
        request.withJsonObjectListener((success, r, json) -> {
            result.set(json);
            done.countDown();
        }).startRequest();
        // The 20-second bound makes a request that never calls back fail the test instead of
        // hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    private byte[] serve(String path, long seed) throws Exception {
        // The Random is seeded, so the same seed repeats the content and another seed changes it;
        // the first 100000 of the 200000 bytes become 'a' to make it compressible.
        byte[] content = new byte[200_000];
        new Random(seed).nextBytes(content);
        Arrays.fill(content, 0, 100_000, (byte) 'a');
        File file = File.createTempFile("served", ".bin");
        Files.write(file.toPath(), content);
        mServer.addFile(path, file);
        return content;
    }

    /** Leaves the first two thirds of the gzip body as after a broken connection. */
    private void partial(boolean damaged) throws Exception {
        // Fetches the whole body with Accept-Encoding gzip, keeping the compressed bytes that the
        // downloader stores in its ".gzip" file.
        HttpURLConnection conn = (HttpURLConnection) new URL(url("docs/guide.bin")).openConnection();
        conn.setRequestProperty("Accept-Encoding", "gzip");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        // Keeps body.size() * 2 / 3 bytes in integer arithmetic; for example, a 135000-byte body
        // keeps 90000.
        byte[] part = Arrays.copyOf(body.toByteArray(), body.size() * 2 / 3);
        // When damaged, XOR 1 flips the lowest bit of byte 20; otherwise XOR 0 leaves it as it is.
        part[20] ^= damaged ? 1 : 0;
        // Written where the downloader keeps an unfinished body, and the finished file is deleted
        // so only the partial state remains.
        Files.write(new File(mDest + ".gzip").toPath(), part);
        mDest.delete();
    }

    @SuppressWarnings("unchecked")
    private String header(String name) throws Exception {
        // Header names are matched ignoring case and the first value is returned, or null when the
        // header is absent.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mDest + FileDownloader.HEADER_FILE_SUFFIX))) {
            for (Map.Entry<String, List<String>> e : ((Map<String, List<String>>) in.readObject()).entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return e.getValue().get(0);
                }
            }
        }
        return null;
    }

    private String url(String file) {
        // File URLs sit under "files/", and API calls under "api/v2/" followed by PID.
        return mServer.getBaseUrl() + "files/" + file;
    }

    private String api(String call) {
        return mServer.getBaseUrl() + "api/v2/" + PID + "/" + call;
    }
}
