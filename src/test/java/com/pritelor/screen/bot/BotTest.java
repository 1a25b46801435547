/*
 * Tests the chat bot screen against a local event server started in setUp. Each test opens the bot
 * from the navigation drawer, types or taps, and waits for rows, read through rows(), which lays
 * out the message list and renders each row as its text plus a bracketed status when the status
 * view is visible. Assertions also look at the bot_message table in the user database and at the
 * login tokens kept in the sync shared preferences. setUp empties bot_message before the app
 * starts so no conversation carries over, and server behaviour is switched through BotEndpoints to
 * force expired or forgotten tokens.
 */
package com.pritelor.screen.bot;

import static com.pritelor.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pritelor.AppTestUtil;
import com.pritelor.screen.bot.data.BotUtil;
import com.pritelor.screen.bot.view.BotFragment;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.fragments.DetailMapFragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eventserver.BotEndpoints;
import eventserver.EventServer;

@RunWith(RobolectricTestRunner.class)
public class BotTest {

    private EventServer mServer;
    private DualPanelActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Must run before the app starts, because opening the bot shows the stored conversation.
        UserData.getInstance().getdb().execSQL("DELETE FROM bot_message");
        mServer = AppTestUtil.startServer();
        mActivity = AppTestUtil.startApp();
    }

    @After
    public void tearDown() {
        AppTestUtil.stopApp();
        // The app is stopped before the server so that nothing in flight is left talking to a
        // stopped server.
        mServer.stop();
    }

    private BotFragment openFromDrawer() throws Exception {
        for (NavigationItem item : NavigationTabs.getInstance(mActivity).getTabs()) {
            // The bot is found by its drawer title; the AssertionError below fails the test if no
            // item matches.
            if ("Ask the Expo Bot".equals(item.getTitle())) {
                return AppTestUtil.open(mActivity, item.getNav());
            }
        }
        throw new AssertionError("no bot in the drawer");
    }

    /** Text and status of each row shown, in order. */
    private static List<String> rows(BotFragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.bot_messages);
        // Measuring and laying out the list at 480 x 20,000 makes the list bind a child view for
        // every row that fits in that height, so getChildAt covers the conversation, not just a
        // screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView status = (TextView) row.findViewById(R.id.bot_message_status);
            // A row reads as its text alone, or as its text followed by the status in brackets
            // when the status is visible, which is the form pending() and failed() build.
            rows.add(((TextView) row.findViewById(R.id.bot_message_text)).getText()
                    + (status.getVisibility() == View.VISIBLE ? " [" + status.getText() + "]" : ""));
        }
        return rows;
    }

    /**
     * A question stored as the app would keep it: pending, sent from the anonymous user to bot 1,
     * with received and sent times equal.
     */
    private static ContentValues storedQuestion(String guid, String text, long sent) {
        ContentValues row = new ContentValues();
        row.put("guid", guid);
        row.put("request_status", "pending");
        row.put("type", "simple");
        row.put("received_timestamp", sent);
        row.put("sent_timestamp", sent);
        row.put("recipient_id", BotUtil.getBotGuid(1));
        row.put("sender_id", BotUtil.getAnonymousGuid(RuntimeEnvironment.getApplication()));
        row.put("text", text);
        row.put("data", "");
        return row;
    }

    private static String status(String guid) {
        try (Cursor c = UserData.getInstance().getdb().rawQuery(
                "SELECT request_status FROM bot_message WHERE guid = ?", new String[]{guid})) {
            // Null when no row has that guid.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String token(String key) {
        // Empty string when the key is absent, so a length above 0 means a token was stored.
        return Sync.getSharedPrefs(Model.getPid()).getString(key, "");
    }

    private static void ask(BotFragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.bot_input)).setText(text);
        // Sending is by the button, so it follows whatever enabling the screen applies to that
        // button.
        fragment.getView().findViewById(R.id.bot_send).performClick();
    }

    /** Waits for a row with the text (rows as shown by rows()) and returns its view. */
    private static View waitRow(BotFragment fragment, String row) throws Exception {
        try {
            waitFor(() -> rows(fragment).contains(row));
        } catch (AssertionError e) {
            // Rethrows with the rows on screen, because the plain timeout gives no clue what was
            // shown.
            throw new AssertionError("no row '" + row + "' in " + rows(fragment));
        }
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.bot_messages);
        // Relies on child order matching rows() order; lastIndexOf picks the newest match when the
        // text repeats.
        return list.getChildAt(rows(fragment).lastIndexOf(row));
    }

    private static String pending() {
        return " [" + RuntimeEnvironment.getApplication().getString(R.string.bot_status_pending) + "]";
    }

    private static String failed() {
        return " [" + RuntimeEnvironment.getApplication().getString(R.string.bot_status_failed) + "]";
    }

    @Test
    public void openShowsStoredConversationIntroAndSuggestionsAndFailsStalePending() throws Exception {
        long now = System.currentTimeMillis();
        // One question three minutes old and one a minute old, both pending, to show where the
        // screen draws the line between stale and recent.
        UserData.getInstance().getdb().insertOrThrow("bot_message", null,
                storedQuestion("stale", "Is there a cosplay contest?", now - 3 * 60_000));
        UserData.getInstance().getdb().insertOrThrow("bot_message", null,
                storedQuestion("recent", "Where can I eat?", now - 60_000));

        BotFragment fragment = openFromDrawer();

        // The pending row showing proves the stored conversation has loaded before the full list
        // is compared.
        waitRow(fragment, "Where can I eat?" + pending());
        // The intro lines and the three suggestions come first, then the stored questions; only
        // the older one is marked failed.
        assertEquals(Arrays.asList("Hi! I am the Expo Assistant.", "Ask me about panels, places and the schedule.",
                "What panels are on today?", "Where is the main hall?", "Show me the map",
                "Is there a cosplay contest?" + failed(), "Where can I eat?" + pending()), rows(fragment));
        // Opening the screen writes the failed status back to the table as well as showing it.
        assertEquals("failed", status("stale"));
        assertEquals("pending", status("recent"));
    }

    @Test
    public void askLogsInAnonymouslyAndShowsTheCompoundReply() throws Exception {
        BotFragment fragment = openFromDrawer();
        waitRow(fragment, "Show me the map");

        // No token is stored at this point, so the first question has to log in anonymously first.
        ask(fragment, "Which panels are on?");

        waitRow(fragment, "Here is what I found:");
        waitRow(fragment, "Which panels are on?");
        // the served event database's events and venues named with a word of the question
        LinearLayout items = (LinearLayout) waitRow(fragment, "Here is what I found:").findViewById(R.id.bot_message_items);
        // A compound reply lists its items in a layout inside the row; three are expected, two
        // events and a venue.
        waitFor(() -> items.getChildCount() == 3);
        assertTrue(((TextView) items.getChildAt(0)).getText().toString().startsWith("Voice Actor Panel"));
        assertTrue(((TextView) items.getChildAt(1)).getText().toString().startsWith("Voice Actor Panel"));
        assertTrue(((TextView) items.getChildAt(2)).getText().toString().startsWith("Panel Room 403"));
        assertTrue(token("chat_bot_token").length() > 0);
        assertTrue(token("chat_bot_refresh_token").length() > 0);
        // Ordering by id puts the question before the reply, so the first row's status and the
        // second row's type are checked.
        try (Cursor c = UserData.getInstance().getdb().rawQuery(
                "SELECT request_status, type FROM bot_message WHERE text = ? OR text = ? ORDER BY id",
                new String[]{"Which panels are on?", "Here is what I found:"})) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("success", c.getString(0));
            c.moveToNext();
            assertEquals("compound", c.getString(1));
        }
    }

    @Test
    public void expiredTokenIsRefreshedThenLoginAgainWhenRefreshFails() throws Exception {
        BotFragment fragment = openFromDrawer();
        waitRow(fragment, "Show me the map");
        ask(fragment, "show the map");
        waitRow(fragment, "Here is the map.");
        // Tokens from the first login, compared against after each forced failure.
        String oldToken = token("chat_bot_token");
        String oldRefresh = token("chat_bot_refresh_token");

        // The query gets 401: the token is refreshed and the query re-run with the new one.
        BotEndpoints.expireTokens();
        ask(fragment, "Where is the stage?");
        waitRow(fragment, "Here is what I found:");
        assertFalse(oldToken.equals(token("chat_bot_token")));
        assertFalse(oldRefresh.equals(token("chat_bot_refresh_token")));

        // The server forgets the refresh token too: the refresh gets 401, the token is dropped and
        // the app logs in again.
        BotEndpoints.reset();
        String refreshed = token("chat_bot_token");
        ask(fragment, "the map again");
        // A second map reply is awaited because the first one from earlier in the test is still
        // shown.
        waitFor(() -> rows(fragment).stream().filter("Here is the map."::equals).count() == 2);
        assertTrue(token("chat_bot_token").length() > 0);
        assertFalse(refreshed.equals(token("chat_bot_token")));
    }

    @Test
    public void failedQuestionIsRetriedByTappingIt() throws Exception {
        BotFragment fragment = openFromDrawer();
        waitRow(fragment, "Show me the map");
        // With the server down, sending fails and the question row shows the failed status.
        mServer.stop();

        ask(fragment, "map");
        View failedRow = waitRow(fragment, "map" + failed());

        mServer = AppTestUtil.startServer();
        // Tapping a failed row resends it, here to the restarted server.
        failedRow.performClick();
        waitRow(fragment, "Here is the map.");
        waitRow(fragment, "map");
        assertFalse(rows(fragment).contains("map" + failed()));
        try (Cursor c = UserData.getInstance().getdb().rawQuery(
                "SELECT request_status FROM bot_message WHERE text = 'map'", null)) {
            // Exactly one row for the text, now successful, shows the retry updated the stored
            // question rather than adding a new one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("success", c.getString(0));
        }
    }

    @Test
    public void actionSuggestionAndFallbackReplies() throws Exception {
        BotFragment fragment = openFromDrawer();
        waitRow(fragment, "Show me the map");

        // Fallback: suggestions only every second time (bot_config fallback_suggestion_count = 2).
        ask(fragment, "blorp");
        // The first fallback reply comes without suggestions.
        waitRow(fragment, "Sorry, I did not understand that.");
        int shown = rows(fragment).size();
        ask(fragment, "blorp again");
        // The second fallback adds the question row, the reply row and three suggestion rows: 2 +
        // 3 rows after the count taken before.
        waitFor(() -> rows(fragment).size() == shown + 2 + 3);
        // The reply and its suggestions arrive on their own threads, so their order may vary.
        assertTrue(rows(fragment).subList(shown, shown + 5).containsAll(Arrays.asList("Sorry, I did not understand that.",
                "What panels are on today?", "Where is the main hall?", "Show me the map")));

        // A suggestion is sent as a question.
        waitRow(fragment, "Where is the main hall?").performClick();
        waitRow(fragment, "Here is what I found:");

        // An outside link opens in the app that handles it.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.anime-expo.org/"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
        ask(fragment, "open the website");
        waitRow(fragment, "Here is the website.").performClick();
        // The tapped link leaves the app as a view intent carrying the link's URI.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.anime-expo.org/"), started.getData());

        // An in-app link navigates.
        ask(fragment, "show the map");
        waitRow(fragment, "Here is the map.").performClick();
        // An in-app link replaces the content frame with the map fragment.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetailMapFragment);
    }

    @Test
    public void offlineIndicatorFollowsConnectivity() throws Exception {
        BotFragment fragment = openFromDrawer();
        View offline = fragment.getView().findViewById(R.id.bot_offline);
        View send = fragment.getView().findViewById(R.id.bot_send);

        // A connectivity broadcast reporting no connection makes the screen show the offline view
        // and disable sending.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor(() -> offline.getVisibility() == View.VISIBLE);
        assertFalse(send.isEnabled());
        // the keyboard's send key does not send either
        EditText input = (EditText) fragment.getView().findViewById(R.id.bot_input);
        input.setText("offline question");
        // The keyboard's send action is refused as well: the text stays in the field and no row is
        // added.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A condition that holds at once, used only to let waitFor run once before checking that
        // nothing was sent.
        AppTestUtil.waitFor(() -> true);
        assertEquals("offline question", input.getText().toString());
        assertFalse(rows(fragment).toString().contains("offline question"));

        // Connectivity back: the offline view hides and sending is enabled again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        waitFor(() -> offline.getVisibility() == View.GONE);
        assertTrue(send.isEnabled());
    }

    @Test
    public void botDataIsRebuiltWhenANewEventDatabaseOpensAndOnLogout() throws Exception {
        waitRow(openFromDrawer(), "Show me the map");

        // Closing and reopening the event database and rerunning the post-open step, then logging
        // out, are the events after which the bot's data is rebuilt.
        Database.close();
        Database.getDB();
        Model.postOpenDatabase(RuntimeEnvironment.getApplication(), true);
        AttendeeApi.getInstance().logout(mActivity);
        // Navigating to settings moves off the bot screen so the next drawer open builds it again.
        AppTestUtil.open(mActivity, new Nav("/settings"));

        // The rebuilt bot must show its suggestions and answer a question as before.
        BotFragment fragment = openFromDrawer();
        waitRow(fragment, "Show me the map");
        ask(fragment, "show the map");
        waitRow(fragment, "Here is the map.");
    }
}
