/*
 * Builds a debug settings screen entirely in code. It holds switches that write debug flags
 * straight to Prefs, a button that posts a navigation to a typed URI, and date and time buttons
 * that store a debug date-time. Below those are a read-only block of device and build details and
 * a button that resets a database version column. On non-debug builds the view is hidden once
 * created and a passphrase dialog is shown; a matching entry calls onActivityResult with a fixed
 * result code, which makes the view visible. The picker dialogs save their choice to Prefs, then
 * refresh the button labels through a Handler holding this fragment.
 */
package com.pritelor.core.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pritelor.core.model.Prefs;
import com.pritelor.core.view.BarLayout;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SetTextI18n")
public class Debug_Fragment extends AzimovFragmentImpl {

    /**
     * Compared with the text typed in the passphrase dialog; only an exact, case-sensitive match
     * reveals the screen.
     */
    private static final String TOP_SECRET_PASS = "st0rmcl0ud";
    /**
     * Set in onViewCreated and read by onActivityResult to make visible the view hidden there.
     */
    private View mView;
    /**
     * Last text confirmed in the navigation dialog, used to prefill it the next time it opens;
     * kept only in this instance, so a new fragment starts with an empty entry.
     */
    private String mLastPathEntered = "";
    /**
     * Created in onCreateView and relabelled by updateDateAndTime, which therefore must not run
     * before onCreateView has assigned both buttons.
     */
    private Button mDateButton;
    private Button mTimeButton;
    /**
     * Result code passed by the passphrase dialog on a match; onActivityResult checks only this
     * value and ignores the request code.
     */
    private static final int VALID_TOP_SECRET = 21342;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // Any other result code leaves the visibility as it was, so the screen stays hidden.
        if(resultCode == VALID_TOP_SECRET) {

            mView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        ScrollView scrollView = new ScrollView(context);
        // 8 dp converted to pixels, applied on all four sides of the scroll view.
        int pad = Util.dpToPixel (8);
        scrollView.setPadding(pad,pad,pad,pad);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        // Shared by most rows: full width, height wrapping the content. Rows appear top to bottom
        // in the order they are added.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // May be null; every coloured widget checks it and keeps its default text colour in that
        // case.
        Integer textColor = Theme.GetColor.with(context).res(R.color.debug_text).getColor();

        Switch debugModeSwitch = new Switch(context);
        debugModeSwitch.setText("Debug Mode");
        if (textColor != null)
            debugModeSwitch.setTextColor(textColor);
        // Each switch starts from the stored preference and writes back on every toggle, so there
        // is no separate save step; the next three switches follow the same pattern.
        debugModeSwitch.setChecked(Prefs.getInstance().getDebugMode());
        debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setDebugMode(isChecked);
            }
        });
        layout.addView(debugModeSwitch, layoutParams);

        Switch showComingSoonPidsSwitch = new Switch(context);
        showComingSoonPidsSwitch.setText("Show Coming Soon PIDs");
        if (textColor != null)
            showComingSoonPidsSwitch.setTextColor(textColor);
        showComingSoonPidsSwitch.setChecked(Prefs.getInstance().getShowComingSoonPids());
        showComingSoonPidsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setShowComingSoonPids(isChecked);
            }
        });
        layout.addView(showComingSoonPidsSwitch, layoutParams);

        Switch disableSslPinningSwitch = new Switch(context);
        disableSslPinningSwitch.setText("Disable SSL Pinning");
        if (textColor != null)
            disableSslPinningSwitch.setTextColor(textColor);
        disableSslPinningSwitch.setChecked(Prefs.getInstance().getDebugDisableSslPinning());
        disableSslPinningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setDebugDisableSslPinning(isChecked);
            }
        });
        layout.addView(disableSslPinningSwitch, layoutParams);

        Switch showHiddenFeedback = new Switch(context);
        showHiddenFeedback.setText("Show hidden feedback");
        if (textColor != null)
            showHiddenFeedback.setTextColor(textColor);
        showHiddenFeedback.setChecked(Prefs.getInstance().getShowHiddenFeedback());
        showHiddenFeedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().setShowHiddenFeedback(isChecked);
            }
        });
        layout.addView(showHiddenFeedback, layoutParams);

        addOpenNavButton(layout);

        TextView dateLabel = new TextView(context);
        dateLabel.setText("Date and Time");
        if (textColor != null)
            dateLabel.setTextColor(textColor);
        layout.addView(dateLabel, layoutParams);

        // Holds the date, time and clear buttons. The date and time buttons get no text here; the
        // updateDateAndTime call near the end of this method labels them.
        BarLayout dateBar = new BarLayout(context);
        layout.addView(dateBar, layoutParams);
        mDateButton = new Button(context);
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        dateBar.addView(mDateButton);
        mTimeButton = new Button(context);
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });
        dateBar.addView(mTimeButton);
        Button clearDateButton = new Button(context);
        clearDateButton.setText("Clear");
        clearDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null value shows as "Not set" on both buttons and makes the next date pick
                // default to noon.
                Prefs.getInstance().setDebugDatetime(null);
                updateDateAndTime();
            }
        });
        dateBar.addView(clearDateButton);

        TextView configurationLabel = new TextView(context);
        configurationLabel.setText("Configuration");
        if (textColor != null)
            configurationLabel.setTextColor(textColor);
        layout.addView(configurationLabel, layoutParams);

        TextView configurationDetails = new TextView(context);

        // Each detail becomes one line ending in a newline, shown in a single TextView.
        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(Build.BRAND).append(" ").append(Build.DEVICE).append(" ").append(Build.MODEL).append("\n");
        sb.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("PID: ").append(Model.getPid()).append("\n");
        sb.append("Eventbase Product Version: ").append(context.getString(R.string.product_version)).append("\n");
        sb.append("App Version: ").append (Util.version (context)).append("\n");

        // The prefix is "S " when Settings.isDebug() is true and "L " otherwise; for example,
        // version 42 with that flag on reads "Schedule DB Version: S 42". The attendee line below
        // uses the same prefix.
        String scheduleVersion = Integer.toString(Database.getDatabaseVersion ());
        if (scheduleVersion != null && scheduleVersion.length() > 0) {
            String s = Settings.isDebug()? "S " : "L ";
            sb.append("Schedule DB Version: ").append(s).append(scheduleVersion).append("\n");
        }
        String attendeeVersion = AttendeeApi.getInstance().getCurrentDBVersion(context);
        if (attendeeVersion != null && attendeeVersion.length() > 0) {
            String s = Settings.isDebug()? "S " : "L ";
            sb.append("Attendee DB Version: ").append(s).append(attendeeVersion).append("\n");

        }

        // The push id and the cache folder lines are added only when the value is non-null and
        // non-empty.
        String apid = PushServiceAdapter.getInstance().getDevicePushId();
        if (apid != null && apid.length() > 0)
            sb.append("UA Device Token: ").append(apid).append("\n");

        String cacheFolder = Model.getAppCacheFolder(context);
        if (cacheFolder != null && cacheFolder.length() > 0)
            sb.append("Cache folder: ").append(cacheFolder).append("\n");

        configurationDetails.setText(sb.toString());
        if (textColor != null)
            configurationDetails.setTextColor(textColor);
        int p = Util.dpToPixel(4);
        configurationDetails.setPadding(p, p, p, p);
        layout.addView(configurationDetails, layoutParams);

        // Must come after both date and time buttons exist, since it sets their text.
        updateDateAndTime();

        // Added last, with default layout parameters rather than the shared ones.
        addClearDatabaseVersionButton (layout);

        return scrollView;
    }

    private void addClearDatabaseVersionButton(LinearLayout layout) {
        Button bnClearVersion = new Button(layout.getContext());
        bnClearVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets db_version to 1 in every row of the info table, because a null where clause
                // matches all rows. The configuration text is not rebuilt, so it keeps showing the
                // earlier schedule version.
                ContentValues values = new ContentValues();
                values.put("db_version", 1);
                Database.getDB().getSQLiteDatabase().update("info", values, null, null);
            }
        });
        bnClearVersion.setText("Clear DB Version");
        layout.addView(bnClearVersion);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;
        // Pickers recreated from saved state (after a rotation) lost their handler: they refresh
        // this screen.
        Fragment datePicker = getActivity().getSupportFragmentManager().findFragmentByTag("datePicker");
        if (datePicker instanceof DatePickerFragment) {
            ((DatePickerFragment) datePicker).mDismissHandler = new DateTimeDialogDismissHandler(this);
        }
        Fragment timePicker = getActivity().getSupportFragmentManager().findFragmentByTag("timePicker");
        if (timePicker instanceof TimePickerFragment) {
            ((TimePickerFragment) timePicker).mDismissHandler = new DateTimeDialogDismissHandler(this);
        }
        // The check runs each time the view is created, so every newly built view starts hidden
        // and opens another passphrase dialog. The request code 1 is not read by onActivityResult.
        if(!Util.isDebugBuild()) {

            view.setVisibility(View.GONE);
            TopSecretDialogFragment fragment = new TopSecretDialogFragment();
            fragment.setTargetFragment(this, 1);
            fragment.show(getFragmentManager(), null);
        }
    }

    private void addOpenNavButton(final LinearLayout layout) {
        Button button = new Button(layout.getContext());
        button.setText(R.string.debug_open_nav);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Black text is forced on the entry field; the field is rebuilt on each click and
                // prefilled from mLastPathEntered.
                final EditText path = new EditText(getContext());
                path.setTextColor(Color.BLACK);
                path.setText(mLastPathEntered);
                new AlertDialog.Builder(getActivity())
                    .setView(path)
                    .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The entry is remembered before parsing, so a malformed path is still
                            // prefilled the next time the dialog opens. URI.create throws
                            // IllegalArgumentException on invalid syntax; such an entry opens
                            // nothing.
                            mLastPathEntered = String.valueOf(path.getText());
                            URI uri;
                            try {
                                uri = URI.create(mLastPathEntered);
                            } catch (IllegalArgumentException e) {
                                return;
                            }
                            // The parsed URI is wrapped in a Nav and handed to
                            // ReplaceInfoUtil.post; this dialog does not check its scheme or
                            // content.
                            Nav nav = new Nav(uri);
                            ReplaceInfoUtil.post(nav);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(button, layoutParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Both labels come from the one stored value, using the default-style date and time formats of
     * the device locale; a null value shows "Not set" on both.
     */
    private void updateDateAndTime() {
        Date date = Prefs.getInstance().getDebugDateTime();
        mDateButton.setText(date == null ? "Not set" : SimpleDateFormat.getDateInstance().format(date));
        mTimeButton.setText(date == null ? "Not set" : SimpleDateFormat.getTimeInstance().format(date));
    }

    private void pickDate() {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.mDismissHandler = new DateTimeDialogDismissHandler(this);
        // The tag must match the one onViewCreated looks up, or a recreated picker keeps no
        // handler.
        fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    private void pickTime() {
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.mDismissHandler = new DateTimeDialogDismissHandler(this);
        fragment.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * Opens at the current clock time rather than the stored debug time; on confirm it changes
     * only the hour and minute, keeping the stored date.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        Handler mDismissHandler;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Starting from the stored value keeps its date and seconds; with nothing stored,
            // today's date and the current seconds and milliseconds are kept. For example, a
            // stored 09:15 with 14:30 picked becomes 14:30 on the same day.
            Calendar c = Calendar.getInstance();
            Date old = Prefs.getInstance().getDebugDateTime();
            if (old != null) {
                c.setTime(old);
            }
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            Prefs.getInstance().setDebugDatetime(c.getTime());
            // dispatchMessage runs handleMessage synchronously on the calling thread rather than
            // queueing. The labels are therefore refreshed before this dialog finishes closing. A
            // dialog recreated from saved state gets its handler again from the recreated screen's
            // onViewCreated.
            mDismissHandler.dispatchMessage(new Message());
        }
    }

    /**
     * Opens on today's date; on confirm it changes only the year, month and day, keeping the
     * stored time of day.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        Handler mDismissHandler;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged. For
            // example, a stored time of 14:30 stays 14:30 on the picked day; with nothing stored,
            // the picked day gets 12:00, plus the current seconds.
            Calendar c = Calendar.getInstance();
            Date old = Prefs.getInstance().getDebugDateTime();
            if (old != null) {
                c.setTime(old);
            } else {
                // default to noon when no time has been set yet
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
            }
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            Prefs.getInstance().setDebugDatetime(c.getTime());
            // This is the same synchronous refresh as in the time picker, with the same handler
            // set again for a recreated dialog.
            mDismissHandler.dispatchMessage(new Message());
        }
    }

    /**
     * Both pickers use it to relabel the date and time buttons. It holds a strong reference to the
     * fragment, and its messages are only dispatched directly, never queued, so the labels change
     * within the picker's callback.
     */
    private static class DateTimeDialogDismissHandler extends Handler {
        final Debug_Fragment mFragment;

        DateTimeDialogDismissHandler(Debug_Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // The base Handler implementation does nothing here; the refresh comes from the line
            // after.
            super.handleMessage(msg);
            mFragment.updateDateAndTime();
        }
    }

    /**
     * Asks for the passphrase that reveals the screen on non-debug builds. On a match it calls the
     * target fragment's onActivityResult directly, with request code 0. A wrong entry or Cancel
     * closes the dialog and leaves the screen hidden.
     */
    public static final class TopSecretDialogFragment extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final EditText passphrase = new EditText(getContext());
            passphrase.setTextColor(Color.BLACK);
            return new AlertDialog.Builder(getActivity())
                    .setView(passphrase)
                    .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(passphrase.getText().toString().equals(TOP_SECRET_PASS)) {

                                // The target is the Debug_Fragment set in its onViewCreated; the
                                // result reaches it without passing through the activity.
                                getTargetFragment().onActivityResult(0, VALID_TOP_SECRET, null);

                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

        }
    }

}
