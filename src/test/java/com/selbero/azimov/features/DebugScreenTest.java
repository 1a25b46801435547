/*
 * Drives the passphrase-gated diagnostics screen through the app's navigation in a Robolectric
 * activity. The panel starts hidden, a wrong phrase keeps it hidden, and the phrase read by
 * reflection from Debug_Fragment reveals it. One long test then checks the preference switches,
 * the configuration read-out, the date and time override with its Clear button, resetting the
 * schedule DB version, the open-path dialog, and pickers that survive an activity re-creation. The
 * static helpers all and find walk a view tree depth-first and are reused by PermissionsTest,
 * while dateBar and pickerAfterRotation find buttons by their position relative to Clear.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.pritelor.core.fragment.Debug_Fragment;
import com.pritelor.core.model.Prefs;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Settings_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Job 1: the diagnostics screen at /debug in a release build. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    @Test
    public void passphraseGateThenSwitchesNavDateConfigurationAndDbVersion() throws Exception {
        DualPanelActivity activity = AppRun.start();
        // AppRun.open returns the fragment shown for the path. After a re-open the test reaches
        // the shown fragment again through R.id.content_frame.
        Fragment screen = AppRun.open(activity, "/debug");
        assertTrue(screen instanceof Debug_Fragment);
        View panel = screen.getView();
        assertEquals("release build hides the panel", View.GONE, panel.getVisibility());

        // A wrong entry keeps the panel hidden; the phrase the code checks opens it.
        enterPassphrase(activity, "wrong");
        assertEquals(View.GONE, panel.getVisibility());
        // The screen is opened again after the wrong entry and its view fetched anew, so the
        // correct phrase is checked against the panel now on screen.
        AppRun.open(activity, "/debug");
        panel = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Reading the private static constant by reflection keeps the test in step with whatever
        // phrase the fragment compares against, without spelling it out here.
        Field f = Debug_Fragment.class.getDeclaredField("TOP_SECRET_PASS");
        f.setAccessible(true);
        enterPassphrase(activity, (String) f.get(null));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Switches write their preference.
        boolean before = Prefs.getInstance().getDebugMode();
        // Each switch is found by its label and clicked once, so the stored preference must flip
        // from its prior value, whichever it was.
        find(panel, Switch.class, "Debug Mode").performClick();
        assertEquals(!before, Prefs.getInstance().getDebugMode());
        before = Prefs.getInstance().getShowHiddenFeedback();
        find(panel, Switch.class, "Show hidden feedback").performClick();
        assertEquals(!before, Prefs.getInstance().getShowHiddenFeedback());

        // Configuration read-out.
        String config = null;
        // The last TextView whose text starts with "Device: " wins. The read-out must hold
        // newline-ended lines for the pid and for the schedule DB version prefixed with "L ".
        for (TextView tv : all(panel, TextView.class)) {
            if (tv.getText().toString().startsWith("Device: ")) {
                config = tv.getText().toString();
            }
        }
        assertTrue(config, config.contains("PID: " + Model.getPid() + "\n"));
        assertTrue(config, config.contains("Schedule DB Version: L " + Database.getDatabaseVersion() + "\n"));

        // Date override: the picker keeps the date, the time picker the stored date; Clear drops it.
        Prefs.getInstance().setDebugDatetime(null);
        List<Button> buttons = all(panel, Button.class);
        Button dateButton = null;
        Button timeButton = null;
        // The date and time buttons are the two Button views just before Clear in depth-first
        // order (offsets -2 and -1). Clicking Clear here also resets their labels. If Clear were
        // first or second in the list, get(i - 2) would throw.
        for (int i = 0; i < buttons.size(); i++) {
            if ("Clear".contentEquals(buttons.get(i).getText())) {
                dateButton = buttons.get(i - 2);
                timeButton = buttons.get(i - 1);
                buttons.get(i).performClick();
            }
        }
        assertEquals("Not set", dateButton.getText().toString());
        dateButton.performClick();
        AppRun.idle();
        ((Debug_Fragment.DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, 2030, Calendar.JULY, 4);
        Calendar c = Calendar.getInstance();
        c.setTime(Prefs.getInstance().getDebugDateTime());
        assertEquals(2030, c.get(Calendar.YEAR));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        timeButton.performClick();
        AppRun.idle();
        ((Debug_Fragment.TimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker"))
                .onTimeSet(null, 9, 30);
        c.setTime(Prefs.getInstance().getDebugDateTime());
        assertEquals(4, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(SimpleDateFormat.getDateInstance().format(c.getTime()), dateButton.getText().toString());
        assertEquals(SimpleDateFormat.getTimeInstance().format(c.getTime()), timeButton.getText().toString());
        // Clear sets the stored override to null and puts the labels back to "Not set"; the time
        // label is the one checked.
        find(panel, Button.class, "Clear").performClick();
        assertNull(Prefs.getInstance().getDebugDateTime());
        assertEquals("Not set", timeButton.getText().toString());

        // Clear DB Version sets the info version back to 1.
        Database.getDB().getSQLiteDatabase().execSQL("UPDATE info SET db_version = ?", new Object[]{7});
        find(panel, Button.class, "Clear DB Version").performClick();
        Cursor cursor = Database.getDB().getSQLiteDatabase().rawQuery("SELECT db_version FROM info", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        cursor.close();

        // Open nav: a path that is no URI (a space) opens nothing; the typed path is shown.
        find(panel, Button.class, activity.getString(R.string.debug_open_nav)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) all(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText("/my settings");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Debug_Fragment);
        find(panel, Button.class, activity.getString(R.string.debug_open_nav)).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) all(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText("/settings");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Settings_Fragment);

        // A picker re-created with the screen (rotation) still sets the override and refreshes its label.
        Prefs.getInstance().setDebugDatetime(null);
        // After navigating away, the screen is opened and unlocked again, because the rotation
        // checks need the panel's date and time buttons.
        AppRun.open(activity, "/debug");
        enterPassphrase(activity, (String) f.get(null));
        DatePickerDialog datePicker = (DatePickerDialog) pickerAfterRotation(activity, -2, DatePickerDialog.class);
        datePicker.updateDate(2031, Calendar.MARCH, 9);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // The picker's owner is the re-created activity. It is used from here on, because the old
        // reference points at the destroyed instance.
        activity = (DualPanelActivity) datePicker.getOwnerActivity();
        c.setTime(Prefs.getInstance().getDebugDateTime());
        assertEquals(2031, c.get(Calendar.YEAR));
        assertEquals(SimpleDateFormat.getDateInstance().format(c.getTime()), dateBar(activity, -2).getText().toString());
        // The re-created screen is gated again, so the phrase is entered before the time button is
        // tapped.
        enterPassphrase(activity, (String) f.get(null));
        TimePickerDialog timePicker = (TimePickerDialog) pickerAfterRotation(activity, -1, TimePickerDialog.class);
        timePicker.updateTime(7, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        activity = (DualPanelActivity) timePicker.getOwnerActivity();
        c.setTime(Prefs.getInstance().getDebugDateTime());
        // The day set through the re-created date picker (the 9th) must survive the later time of
        // 7:45.
        assertEquals(9, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(SimpleDateFormat.getTimeInstance().format(c.getTime()), dateBar(activity, -1).getText().toString());
    }

    /** The date (-2) or time (-1) button: the two before "Clear" on the shown debug screen. */
    private static Button dateBar(DualPanelActivity activity, int offset) {
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        List<Button> buttons = all(panel, Button.class);
        // find throws when Clear is missing, so indexOf here never returns -1.
        return buttons.get(buttons.indexOf(find(panel, Button.class, "Clear")) + offset);
    }

    /** Taps the date or time button, re-creates the activity as a rotation does and returns the re-created picker. */
    private static Dialog pickerAfterRotation(DualPanelActivity activity, int offset, Class<? extends Dialog> type) {
        dateBar(activity, offset).performClick();
        AppRun.idle();
        // recreate destroys and rebuilds the activity as a configuration change does. The picker's
        // dialog is expected to come back owned by the new activity.
        activity.recreate();
        AppRun.idle();
        Dialog picker = null;
        // A dialog counts only if it has the requested type, is still showing, and is owned by an
        // activity other than the one passed in, which excludes the picker shown before
        // re-creation. The last match in shown order is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing() && dialog.getOwnerActivity() != activity) {
                picker = dialog;
            }
        }
        assertFalse("no re-created picker", picker == null);
        return picker;
    }

    private static void enterPassphrase(DualPanelActivity activity, String text) {
        DialogFragment gate = null;
        // Keeps the last passphrase dialog fragment among those attached to the activity; the test
        // fails if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Debug_Fragment.TopSecretDialogFragment) {
                gate = (DialogFragment) f;
            }
        }
        assertFalse(gate == null);
        Dialog dialog = gate.getDialog();
        // The first EditText in the dialog's window gets the text. The positive button then
        // submits it, and the looper is drained so its effects are visible.
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /**
     * Returns the first view of the type, in depth-first order, whose text equals the string
     * exactly. Views that are not TextViews never match, and no match throws an AssertionError
     * naming the text.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T v : all(root, type)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Collects root, then each child's subtree left to right recursively, keeping those that are
     * instances of type. Callers rely on this layout order.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
