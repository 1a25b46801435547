/*
 * Lets the user move the app to another event of the multi-event catalog. launchPicker requests
 * the events feed and then the categories feed, storing each successful answer in the cache. It
 * then lists whatever the cache holds, so earlier cached events still appear when a request fails.
 * A pick stores the event's pid and original id through Model and restarts the app at its loader
 * screen in a fresh task.
 */
package com.selbero.azimov.multievent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.MultiEventCatalogUtil;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.util.MultiEventDateUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

import java.util.List;

/**
 * Event switch of multi-event builds (side-menu event row): fetches the event catalog and its
 * categories from the event server into the cache, lists the cached events with their dates, and
 * on a pick makes that event the app's pid and starts the app over from the launch screen. Without
 * a connection the events cached before are listed.
 */
public class MultiEventPicker {

    private final Activity mActivity;

    public MultiEventPicker(Activity activity) {
        mActivity = activity;
    }

    /**
     * The catalog of the app's client (cid) at the event server: "events" (pid list), "categories".
     */
    public static String getCatalogUrl(String feed) {
        String base = EbApiEndpoint.getBaseUrl();
        // A slash is added only when the base lacks one, so a base with or without a trailing
        // slash gives a single slash before catalog/<cid>/<feed>.
        return (base.endsWith("/") ? base : base + "/") + "catalog/" + Model.getCID(Controller.getContext()) + "/" + feed;
    }

    public void launchPicker() {
        EbApiRequest.with(mActivity, getCatalogUrl("events")).asGet().withStringListener(new OnStringListener() {
            @Override
            public void onStringReady(boolean success, String result, boolean onNewThread) {
                if (success) {
                    MultiEventCatalogUtil.refreshPidListCache(mActivity, result);
                }
                // The categories request starts whether or not the events request succeeded, so
                // the list is shown once both answers are in.
                EbApiRequest.with(mActivity, getCatalogUrl("categories")).asGet().withStringListener(new OnStringListener() {
                    @Override
                    public void onStringReady(boolean success, String result, boolean onNewThread) {
                        if (success) {
                            MultiEventCatalogUtil.refreshCategoryListCache(mActivity, result);
                        }
                        // The cache is read inside the callback, and only showing the dialog is
                        // handed to the UI thread.
                        final List<Pid> pids = CachePidTable.getInstance(mActivity).getPids();
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEvents(pids);
                            }
                        });
                    }
                }).startRequest();
            }
        }).startRequest();
    }

    private void showEvents(final List<Pid> pids) {
        // The answer comes after two network requests, and by then the activity may be closing; no
        // dialog is shown on a finishing activity.
        if (mActivity.isFinishing()) {
            return;
        }
        // An empty cache, e.g. both requests failed on first use, gives an error popup instead of
        // an empty list.
        if (pids.isEmpty()) {
            AlertUtil.getPopupAlert().text(R.string.generic_error_msg).show();
            return;
        }
        String[] rows = new String[pids.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = getRow(pids.get(i));
        }
        new AlertDialog.Builder(mActivity)
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchTo(pids.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * "Title\nJuly 05, 2018 - July 08, 2018, City"
     */
    static String getRow(Pid pid) {
        // Trace: title null, id "p1", start and end formatting alike and city "City" give
        // "p1\n<start>, City". With differing dates, " - <end>" follows the start. Without a start
        // date the city goes on the title line.
        StringBuilder row = new StringBuilder(pid.getTitle() == null ? pid.getId() : pid.getTitle());
        String start = TextUtils.isEmpty(pid.getStart_date()) ? null : MultiEventDateUtil.convertFormatToShort(pid.getStart_date());
        String end = TextUtils.isEmpty(pid.getEnd_date()) ? null : MultiEventDateUtil.convertFormatToShort(pid.getEnd_date());
        if (!TextUtils.isEmpty(start)) {
            row.append('\n').append(start);
            if (!TextUtils.isEmpty(end) && !end.equals(start)) {
                row.append(" - ").append(end);
            }
        }
        if (!TextUtils.isEmpty(pid.getCity())) {
            row.append(", ").append(pid.getCity());
        }
        return row.toString();
    }

    private void switchTo(Pid pid) {
        Model.setPid(pid.getId());
        // A missing original id is stored as an empty string rather than null.
        Model.setPidOriginalId(pid.getOriginal_id() == null ? "" : pid.getOriginal_id());
        // NEW_TASK with CLEAR_TASK drops the current back stack, so the loader starts the app over
        // for the new pid. finish() closes this activity as well.
        mActivity.startActivity(new Intent(mActivity, Loader.getLoaderClass())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        mActivity.finish();
    }
}
