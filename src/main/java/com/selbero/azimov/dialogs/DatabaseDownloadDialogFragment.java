package com.selbero.azimov.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DatabaseProgressObserver;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RetryDBDownload;
import com.selbero.azimov.util.Util;

/**
 * First-run dialog shown while the full event guide downloads: a progress bar, and on error the
 * message; tapping the message asks for the download again.
 */
public class DatabaseDownloadDialogFragment extends DialogFragment implements DatabaseProgressObserver {

    private ProgressBar mProgress;
    private TextView mMessage;
    // an error that came before the view was made (the dialog is shown and told in one go)
    private String mError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.shell_db_download_title);
        View view = inflater.inflate(R.layout.dialog_database_download, container, false);
        mProgress = (ProgressBar) view.findViewById(R.id.pb_db_download);
        mMessage = (TextView) view.findViewById(R.id.tv_db_download_message);
        // Shows an error that arrived before this view existed.
        if (mError != null) {
            mMessage.setText(mError);
        }
        mMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so a view made later starts with the normal message, not the old error.
                mError = null;
                mMessage.setText(R.string.shell_db_download_message);
                // The retry happens wherever RetryDBDownload is subscribed on the bus; this dialog
                // only posts it.
                BusProvider.getInstance().post(new RetryDBDownload());
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulling the views lets late progress or error callbacks see that no view exists and skip
        // it.
        mProgress = null;
        mMessage = null;
        super.onDestroyView();
    }

    // Progress and errors may arrive on a worker thread.
    @Override
    public void onProgress(final int progress) {
        // Views may only be touched on the main thread. Progress that arrives with no view is
        // dropped, unlike errors.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) {
                    mProgress.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onDatabaseDownloadError(final String error) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored even without a view so onCreateView can show it later.
                mError = error;
                if (mMessage != null) {
                    mMessage.setText(error);
                }
            }
        });
    }
}
