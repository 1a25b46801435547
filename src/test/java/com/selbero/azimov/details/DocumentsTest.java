/*
 * Checks document rows, which use the DOCUMENTS style of DataExtensionAdapter, against the event
 * server that AppRun.startServer opens on the port of eb_api_base_url. A row is keyed by its value
 * column. A key with no docs entry gives a row that says the document is unavailable and cannot be
 * clicked. Clicking a known row shows a ProgressDialog while the file comes from the server. On
 * success an activity starts for the PDF type, and the file in the cache makes new rows show as
 * downloaded. On failure the dialog closes and nothing starts. Each test stops the server in
 * finally, so the port is free for the next one.
 */
package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import eventserver.EventServer;

/** Job 3: document rows of an event (table docs), downloaded from the event server and opened. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * The SQL builds one row with key bound as value. Only _id and value are named; the other
     * columns are positional nulls and literals, with 'e' and 101 last, matching the Event(101)
     * given to the adapter.
     */
    private static View row(DualPanelActivity a, String key) {
        Cursor c = Database.getDB().query("SELECT 0 AS _id, ? AS value, NULL, NULL, NULL, NULL, 'e', 101",
                new String[]{key});
        DataExtensionAdapter adapter = new DataExtensionAdapter(a, c, "Documents", DetailsDisplay.EStyle.DOCUMENTS,
                false, "/details", "docs", null, new Event(101));
        return adapter.getView(0, null, new FrameLayout(a));
    }

    /** A PDF viewer app on the device. */
    private static void installPdfViewer() throws Exception {
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the downloaded
        // file has an app to open it.
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.pdf", "org.example.pdf.View");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Deletes bottom-up. listFiles returns null for a plain file or a missing path, which ends the
     * recursion. Failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    @Test
    public void documentIsDownloadedWithProgressAndOpened() throws Exception {
        // A 15-byte temp file that begins with a PDF header, served as "panel-schedule.pdf".
        File pdf = File.createTempFile("doc", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 sample".getBytes("UTF-8"));
        EventServer server = AppRun.startServer("panel-schedule.pdf", pdf);
        try {
            DualPanelActivity a = AppRun.start();
            installPdfViewer();
            // Empties the docs cache folder, so the row starts as not downloaded whatever an
            // earlier test left there.
            deleteTree(new File(com.selbero.azimov.model.Model.getAppCacheFolder(a), "docs"));
            // The event page's documents section, its row keyed to the docs table.
            View row = AppRun.row(DetailsPageTest.openDetails(a, new Nav(new Event(101))).getView(), "Panel Schedule");
            // "120 KB" cannot come from the 15 bytes served here, so the size is taken from the
            // row's data.
            assertEquals("120 KB", ((TextView) row.findViewById(R.id.subtitle)).getText());
            assertEquals(R.drawable.ic_download,
                    shadowOf(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());

            row.performClick();
            // Read right after the click: the dialog stays open until the download ends.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            AppRun.waitFor(() -> !progress.isShowing());
            Intent open = shadowOf(a).getNextStartedActivity();
            // The open intent may be started through the activity or through the application, so
            // both shadows are checked.
            if (open == null) {
                open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull("pdf opened", open);
            assertEquals("application/pdf", open.getType());
            // The row can be clicked again after the download.
            assertTrue(row.isClickable());
            // Now in the cache: a new row shows it as downloaded.
            assertEquals(R.drawable.ic_download_completed,
                    shadowOf(((ImageView) row(a, "panel-schedule").findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingDocumentShowsUnavailableRowAndFailedDownloadReportsError() throws Exception {
        // The server holds no file, so a download from it cannot succeed.
        EventServer server = AppRun.startServer(null, null);
        try {
            DualPanelActivity a = AppRun.start();
            View none = row(a, "no-such-doc");
            // An unknown key shows the eventdetail_doc_unavailable text and turns off clicks on
            // the row.
            assertEquals(a.getString(R.string.eventdetail_doc_unavailable), ((TextView) none.findViewById(R.id.title)).getText().toString());
            assertFalse(none.isClickable());

            // The server does not hold the file: the dialog closes, nothing opens.
            View row = row(a, "panel-schedule");
            row.performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            AppRun.waitFor(() -> !progress.isShowing());
            // After the dialog closes, no activity has been started.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(row.isClickable());
        } finally {
            server.stop();
        }
    }
}
