package com.selbero.azimov.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: data-extension rows of an event by style (value, title, subtitle, link columns). */
@RunWith(RobolectricTestRunner.class)
public class DataExtensionTest {

    private static DataExtensionAdapter adapter(DualPanelActivity a, DetailsDisplay.EStyle style, String value,
                                                String title, String link, JSONObject options) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "value", "title", "subtitle", "link", "picture", "tbl", "ref"});
        c.addRow(new Object[]{0, value, title, null, link, null, "e", 100});
        return new DataExtensionAdapter(a, c, "Contact", style, false, "/details", "contact", options, new Event(100));
    }

    private static View row(DualPanelActivity a, DataExtensionAdapter adapter) {
        return adapter.getView(0, null, new FrameLayout(a));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void emailAndPhoneRowsStartTheirApps() throws Exception {
        DualPanelActivity a = AppRun.start();
        View mail = row(a, adapter(a, DetailsDisplay.EStyle.ACTION_EMAIL, "info@example.com", "Write to us", "info@example.com", null));
        assertEquals("Write to us", ((TextView) mail.findViewById(R.id.title)).getText());
        mail.performClick();
        AppRun.idle();
        Intent intent = started();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:info@example.com", intent.getDataString());

        View phone = row(a, adapter(a, DetailsDisplay.EStyle.ACTION_PHONE, "+1 555 0100", null, "+15550100", null));
        phone.performClick();
        AppRun.idle();
        intent = started();
        assertNotNull(intent);
        assertEquals("tel", intent.getData().getScheme());
        assertEquals("+15550100", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void titleFallsBackToOptionThenValue() throws Exception {
        DualPanelActivity a = AppRun.start();
        View byOption = row(a, adapter(a, DetailsDisplay.EStyle.DEEP_LINK, "x://a", null, "x://a",
                new JSONObject("{\"title_txt\":\"Open the app\"}")));
        assertEquals("Open the app", ((TextView) byOption.findViewById(R.id.title)).getText());
        View byValue = row(a, adapter(a, DetailsDisplay.EStyle.DEEP_LINK, "x://b", null, "x://b", null));
        assertEquals("x://b", ((TextView) byValue.findViewById(R.id.title)).getText());
    }

    @Test
    public void editModeUsesTheFormRow() throws Exception {
        DualPanelActivity a = AppRun.start();
        DataExtensionAdapter adapter = adapter(a, DetailsDisplay.EStyle.ACTION_WEB, "http://127.0.0.1/", null, null, null);
        adapter.switchToEditMode();
        View row = row(a, adapter);
        assertEquals("http://127.0.0.1/", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(adapter.getTitleTV(), row.findViewById(R.id.title));
    }
}
