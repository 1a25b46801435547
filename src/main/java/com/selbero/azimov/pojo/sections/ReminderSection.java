/*
 * Shows reminder controls for an event and the events loaded with it. initView inflates the
 * layout, adds a click handler that checks calendar write permission, then calls initSection.
 * initSection loads the event and its siblings on a ThreadManager thread, keeps the remindable
 * ones as Sibling records in mSelfAndSiblings, and posts back to the main thread to refresh the
 * icon, the title and the visibility. Bus events received between onResume and onPause update
 * those records and the view. A click opens a sibling picker when more than one remindable entry
 * is loaded, otherwise a reminder dialog for the event itself.
 */
package com.selbero.azimov.pojo.sections;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritelor.config.CONFIG;
import com.pritelor.config.SEMANTICS;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.helper.DangerousPermissionHelper;
import com.selbero.azimov.interfaces.AgendaObj;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnAgendaObjCalendarChanged;
import com.selbero.azimov.pojo.OnAgendaObjReminderChanged;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.AgendaUtil;
import com.selbero.azimov.util.DatabaseUtil;
import com.selbero.azimov.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ReminderSection extends DetailsSectionImpl implements LifeCycleObserver {

    /**
     * Starts as an empty Vector so getStatus and the click handler can read it before the
     * background load finishes. It is replaced on the worker thread and read on the main thread,
     * hence volatile; bus changes also edit its elements in place.
     */
    private volatile List<Sibling> mSelfAndSiblings = new Vector<>();
    /**
     * Wraps the WRITE_CALENDAR runtime permission, which is checked on each click before a
     * reminder can be set.
     */
    private DangerousPermissionHelper mReminderPermissionHelper = new DangerousPermissionHelper(Manifest.permission.WRITE_CALENDAR);
    /**
     * Held weakly so the section does not keep the hosting fragment alive; the click handler
     * checks for a cleared reference.
     */
    private WeakReference<Fragment> mWrFragment;

    public ReminderSection(Cursor sectionInfo, DetailsView detailsView, DataObject dataObject) {
        super(sectionInfo, detailsView, dataObject);
        mWrFragment = detailsView.getFragment();
    }

    /**
     * Initialize the section, obtain list of siblings, if any
     */
    private void initSection() {
        // The cast assumes this section's data object is an Event; any other type throws
        // ClassCastException here.
        final Event event = (Event) mDataObject;
        // The loader is built on the calling thread; only loadInBackground runs on the worker.
        final CursorLoader loader = event.selfAndSiblingsCursorLoader(mContext);

        // Bound to the main looper so the view updates after loading run on the UI thread.
        final Handler handler = new Handler(mContext.getMainLooper());
        ThreadManager.getInstance().run(() -> {

            final Cursor selfAndSiblingsCursor = loader.loadInBackground();
            try {
                // A null cursor leaves the previously assigned list in place.
                if (selfAndSiblingsCursor != null) {
                    // A new list is filled, then assigned rather than cleared in place, so readers
                    // on the main thread see either the old list or the whole new one.
                    final List<Sibling> selfAndSiblings = new ArrayList<>(selfAndSiblingsCursor.getCount());

                    while (selfAndSiblingsCursor.moveToNext()) {
                        // Columns are looked up by name in the event projection, so the cursor
                        // must have been built with that projection.
                        int eventSerial = selfAndSiblingsCursor.getInt(Event.getProjectionEvents().index("_id"));

                        final String eventTimeStart = selfAndSiblingsCursor.getString(Event.getProjectionEvents().index("event.time_start"));
                        final String eventTimeStop = selfAndSiblingsCursor.getString(Event.getProjectionEvents().index("event.time_stop"));
                        final String eventTimeDisplay = selfAndSiblingsCursor.getString(Event.getProjectionEvents().index("event.time_display"));

                        String time = Event.getDateTimeFormatted(eventTimeStart, eventTimeStop, eventTimeDisplay);
                        // A fresh Event is built from each serial to read its reminder and
                        // calendar state. Only remindable entries are kept, so the list can be
                        // empty even when the cursor has rows.
                        Event.EventAgenda agendaObj = new Event.EventAgenda(new Event(eventSerial));

                        if (agendaObj.isRemindable()) {
                            selfAndSiblings.add(new Sibling(eventSerial,
                                    time,
                                    agendaObj.hasReminder(),
                                    agendaObj.isAddedToCalendar()));


                        }
                    }
                    mSelfAndSiblings = selfAndSiblings;
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                DatabaseUtil.closeCursor(selfAndSiblingsCursor);
            }
            // Posted even when the cursor was null, so visibility is re-evaluated after every
            // load.
            handler.post(() -> {
                updateViewState();
                toggleVisibilityFromStatus();
            });
        });
    }

    @Subscribe
    public void onReminderChange(final OnAgendaObjReminderChanged change) {
        // Both bus events go to one handler; the reminder event carries its all-items flag as
        // mAllEvents and the calendar event as mAllItems.
        onReminderOnCalendarChanged(change.mAgendaObj, change.mAllEvents);
    }
    @Subscribe
    public void onCalendarChange(final OnAgendaObjCalendarChanged change) {
        onReminderOnCalendarChanged(change.mAgendaObj, change.mAllItems);
    }
    /**
     * Refreshes the view when the change concerns this section's own object or all items. For a
     * single item it also copies the new flags into the matching sibling. For example, a change
     * for serial 42 with allItems false updates only the first Sibling whose serial is 42, then
     * stops.
     */
    private void onReminderOnCalendarChanged(final AgendaObj agendaObj, final boolean allItems) {
        if (mDataObject.equals(agendaObj) || allItems) {
            updateViewState();
        }

        // When allItems is true, sibling flags are left as loaded and only the view is refreshed.
        if (!allItems && mSelfAndSiblings != null) {
            for (Sibling sibling : mSelfAndSiblings) {
                if (agendaObj.getAgendaSerial() == sibling.serial) {
                    sibling.hasReminder = agendaObj.hasReminder();
                    sibling.hasCalendar = agendaObj.isAddedToCalendar();
                    updateViewState();
                    return;
                }
            }
        }
    }

    @Override
    public Status getStatus() {
        // Gives NOT_ATTACHED when reminders are off in configuration. Otherwise it gives VISIBLE
        // once at least one remindable entry is loaded, and HIDDEN while the list is empty, which
        // includes the time before initSection finishes.
        return !isReminderEnabled()
                ? Status.NOT_ATTACHED
                : !mSelfAndSiblings.isEmpty()
                ? Status.VISIBLE
                : Status.HIDDEN;
    }

    protected Boolean isReminderEnabled() {
        return CONFIG.enableReminders();
    }

    @Override
    protected View initView(ViewGroup parent) {
        // Get the view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_reminder, parent, false);

        // The theme flag defaults to true, so the reminder image shows unless the theme turns it
        // off.
        boolean imageEnabled = Theme.getThemeBoolean("THEME_DETAIL_SECTION_CALENDAR_REMINDER_IMAGE_ENABLED", true);

        if (!imageEnabled) {
            View imageView = view.findViewById(R.id.btn_reminder);
            ViewUtil.setVisibility(imageView, View.GONE);
        }

        // Set on click listener for the reminder
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without calendar write permission, the click requests it instead of opening a
                // dialog. If the fragment has been collected, the click does nothing.
                if (mReminderPermissionHelper.isPermissionEnabledByUser()) {
                    setReminder();
                } else {
                    Fragment fragment = mWrFragment.get();
                    if (fragment != null) {
                        mReminderPermissionHelper.requestPermission(R.string.error_permission_add_reminder, fragment, DangerousPermissionHelper.PERMISSION_REQUEST_WRITE_CALENDAR);
                    }

                }
            }
        });

        // Starts the background load. Until it finishes the list is empty, so a click opens the
        // single-event dialog.
        initSection();

        // Return the view
        return view;
    }

    /**
     * Set reminder on an event
     */
    private void setReminder() {
        final Event event = (Event) mDataObject;
        // With zero or one remindable entry, the dialog opens for this event's own serial, not the
        // single sibling's.
        if (mSelfAndSiblings.size() > 1) {
            showSiblingSelectionPopup();
        } else {
            showReminderPopup(event.serial());
        }
    }

    private void showSiblingSelectionPopup() {
        // The title wording depends on whether this event or any sibling already has a reminder or
        // calendar entry.
        String title = getTitle(hasReminderOrCalendar());
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final ArrayAdapter<Sibling> siblingsSelectionAdapter = new SiblingAdapter(mContext, mSelfAndSiblings);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setAdapter(siblingsSelectionAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position indexes mSelfAndSiblings directly because the adapter
                            // was built over that same list.
                            final int eventSerial = mSelfAndSiblings.get(which).serial;
                            EventAdapter.onReminderClickListener(activity, eventSerial);
                        }
                    })
                    .setNegativeButton(R.string.done, null)
                    .create()
                    .show();
        }
    }

    private void showReminderPopup(long eventSerial) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final ReminderDialog_F dialog = new ReminderDialog_F();
            final Bundle args = new Bundle();
            // The dialog reads the event from the "event_serial" argument.
            args.putLong("event_serial", eventSerial);
            dialog.setArguments(args);
            // When the activity is finishing, the dialog object is dropped unshown.
            if (!activity.isFinishing()) {
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        }
    }

    private void updateViewState() {
        // mView is null until the view is created, so load or bus callbacks that arrive earlier
        // change nothing on screen.
        if (mView != null) {
            final ImageButton reminderBtn = (ImageButton) mView.findViewById(R.id.btn_reminder);
            AgendaUtil.setReminderIcon(mDataObject.getAgendaObj(), reminderBtn);

            final TextView titleTV = (TextView) mView.findViewById(R.id.title);
            final String title = getTitle(hasReminderOrCalendar());
            titleTV.setText(title);
        }
    }

    private boolean hasReminderOrCalendar() {
        AgendaObj agendaObj = mDataObject.getAgendaObj();
        // The object's own state is checked first; siblings are scanned only when it has neither a
        // reminder nor a calendar entry.
        if (agendaObj != null && (agendaObj.hasReminder() || agendaObj.isAddedToCalendar())) {
            return true;
        } else {
            for (Sibling sibling : mSelfAndSiblings) {
                if (sibling.hasCalendar || sibling.hasReminder) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getTitle(final boolean hasReminderOrCalendar) {
        String title;
        if (hasReminderOrCalendar) {
            // Both titles are upper-cased configured wording.
            title = SEMANTICS.detailEventReminderEdit().toUpperCase();
        } else {
            title = SEMANTICS.detailEventReminderAdd().toUpperCase();
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Empty
    }

    @Override
    public void onRestore(Bundle savedState) {
        // Empty
    }

    @Override
    public void onSave(Bundle stateToSave) {
        // Empty
    }

    @Override
    public void onStop() {
        // Empty
    }

    @Override
    public void onStart() {
        // Empty
    }

    @Override
    public void onRestart() {
        // Empty
    }

    @Override
    public void onResume() {
        // Subscriptions exist only between onResume and onPause, so changes posted while paused
        // are not received.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    @Override
    public void onDestroy() {
        // Empty
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    /**
     * One remindable event from the loaded set. Bus changes update its flags in place, and
     * toString supplies the text the ArrayAdapter puts in each row.
     */
    private static class Sibling {
        int serial;
        String time;
        boolean hasReminder;
        boolean hasCalendar;

        private Sibling(int serial, String time, boolean hasReminder, boolean hasCalendar) {
            this.serial = serial;
            this.time = time;
            this.hasReminder = hasReminder;
            this.hasCalendar = hasCalendar;
        }

        @Override
        public String toString() {
            return time;
        }
    }

    private static class SiblingAdapter extends ArrayAdapter<Sibling> {

        public SiblingAdapter(Context context, List<Sibling> selfAndSiblings) {
            // Rows inflate reminder_sibling, and the base getView writes each Sibling's toString,
            // its time, into R.id.title.
            super(context, R.layout.reminder_sibling, R.id.title, selfAndSiblings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            final Sibling sibling = getItem(position);

            // The reminder icon shows for a calendar entry with a reminder, the alert icon for a
            // calendar entry without one, and neither when the event is not on the calendar. Both
            // icons are set on every bind because row views are recycled.
            if (sibling.hasCalendar) {
                if (sibling.hasReminder) {
                    view.findViewById(R.id.ic_reminder).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.ic_alert).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.ic_reminder).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.ic_alert).setVisibility(View.VISIBLE);
                }
            } else {
                view.findViewById(R.id.ic_reminder).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.ic_alert).setVisibility(View.INVISIBLE);
            }


            return view;
        }
    }
}
