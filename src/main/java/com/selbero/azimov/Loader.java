package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Log;

/**
 * Launch screen: prepares the event database on a worker thread, runs the product's loading
 * step, opens the database and hands over to {@link DualPanelActivity}. The intent data (a Nav
 * URI, e.g. from a launcher shortcut or a notification) is passed on.
 */
public class Loader extends AppCompatActivity implements Database.OnModelInitializeListener {

    private static final String TAG = "com.selbero.azimov.Loader";

    public static Class<?> getLoaderClass() {
        return Loader.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);
        DialogController.trackActivities(this);
        // The result comes back through databaseAvailableLocally, off the UI thread.
        Model.initDatabaseAndCache(getApplicationContext(), this);
    }

    @Override
    public void databaseAvailableLocally(final boolean available) {
        // By the time this runs the activity may be finishing; nothing is shown then.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (!available) {
                    Log.e(TAG, "no event database available");
                    showError();
                    return;
                }
                // The product step runs before the database opens and calls back when it is done,
                // possibly later.
                Product.getInstance().customLoadingStep(new Runnable() {
                    @Override
                    public void run() {
                        openDatabaseAndStart();
                    }
                }, Loader.this);
            }
        });
    }

    private void openDatabaseAndStart() {
        // Opening can still fail after the data was found; the error then stays on this screen.
        if (!Database.openAvailableDatabase(getApplicationContext())) {
            showError();
            return;
        }
        // An older main screen (e.g. when a notification reopens the app) is replaced.
        Intent intent = new Intent(this, DualPanelActivity.class).setData(getIntent().getData())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finished, so back from the main screen does not return here.
        finish();
    }

    private void showError() {
        findViewById(R.id.pb_loader).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_loader_message)).setText(R.string.error_database_unknown);
    }

    /**
     * The other initialization callbacks are not used by this screen.
     */
    @Override
    public void onNewDatabaseReady() {
    }

    @Override
    public void onDatabaseDownloadError(String message) {
    }

    @Override
    public void promptDownloadDatabase(String download) {
    }

    @Override
    public void onOldAppError() {
    }

    @Override
    public void setDatabaseDownloadProgress(int progress) {
    }
}
