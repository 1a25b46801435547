/*
 * Exercises the social message store against the user database under Robolectric. Each test starts
 * the app, empties the store's tables, saves messages from one shared factory and reads them back
 * through the store's query methods. While registered on the bus, the test instance collects
 * update events in mEvents, so a test can count notifications after AppRun.idle(). The tests cover
 * ordering, field round-trips, tag filtering, sync flags, deletion, empty saves, rows left out of
 * the listing, and dropping the current user's like.
 */
package com.selbero.azimov.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Comment;
import com.selbero.azimov.model.SocialMessage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.otto.SocialMessagesUpdated;
import com.selbero.azimov.pojo.Picture;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.store.SocialMessageStore;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Job 4: social messages in the user database. */
@RunWith(RobolectricTestRunner.class)
public class SocialMessagesTest {

    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<Object> mEvents = new ArrayList<>();

    /**
     * Receives events only between BusProvider.register and unregister; the like test never
     * registers.
     */
    @Subscribe
    public void onUpdated(SocialMessagesUpdated event) {
        mEvents.add(event);
    }

    /**
     * Every message gets two likes (300 and 301), one comment dated one second after the message,
     * one hashtag and the text "text " plus its uuid, so uuid "old" reads back as "text old".
     */
    private static SocialMessage message(String uuid, String parent, long author, long time, String tag, boolean visible) {
        return new SocialMessage(uuid, parent, new Attendee(author), new Date(time), 2, 1,
                new Picture("http://127.0.0.1/p.png", 10, 20), null, "text " + uuid,
                Arrays.asList(new SocialMessage.Like("300"), new SocialMessage.Like("301")),
                Collections.singletonList(new Comment("c-" + uuid, new Attendee(301), new Date(time + 1000), "nice")),
                false, Collections.singletonList(tag), visible, null);
    }

    /**
     * Keeps the store's order, so ordering can be compared as a plain list.
     */
    private static List<String> uuids(List<SocialMessage> messages) {
        List<String> out = new ArrayList<>();
        for (SocialMessage m : messages) {
            out.add(m.getUUID());
        }
        return out;
    }

    /** The user database outlives a test (static singleton): each test starts from empty tables. */
    private static void clear() {
        // The list must name every table the store writes to, or rows from an earlier test would
        // show up in the next one.
        for (String table : new String[]{"social_messages", "messages_sync", "deleted", "social_likes",
                "social_comments", "social_hashtags"}) {
            UserData.getInstance().getdb().execSQL("DELETE FROM " + table);
        }
    }

    @Test
    public void savedNewestFirstTagFilterDeleteAndSyncFlags() throws Exception {
        AppRun.start();
        clear();
        BusProvider.register(this);
        SocialMessageStore store = SocialMessageStore.getInstance();
        // Read before saving so the check is a relative bump of one, whatever earlier tests left
        // behind.
        int version = store.getVersion();
        // Saved oldest first with the first flag set: as the assertions show, this bumps the
        // version and posts an update, while the later save with (false, true) bumps nothing.
        store.saveMessages(Arrays.asList(message("old", null, 300, 1_000_000L, "cosplay", true),
                message("new", null, 301, 2_000_000L, "panel", true)), true, false);
        AppRun.idle();
        // One event for the whole batch of two, not one per message.
        assertEquals(1, mEvents.size());
        assertEquals(version + 1, store.getVersion());

        // Newest first by date: "new" at 2,000,000 ms comes before "old" at 1,000,000 ms even
        // though it was saved second.
        assertEquals(Arrays.asList("new", "old"), uuids(store.getMessages()));
        SocialMessage old = store.getMessage("old");
        assertEquals("text old", old.getMessage());
        assertEquals(1_000_000L, old.getDate().getTime());
        assertEquals(Collections.singletonList("cosplay"), old.getHashTags());
        assertEquals("nice", old.getComments().get(0).getMessage());
        assertEquals(2, old.getLikes().size());
        assertEquals("http://127.0.0.1/p.png", old.getPicture().toJSON().optString("url"));

        // Only "old" carries "cosplay". The store is a singleton, so the filter is cleared right
        // away; otherwise it would narrow every later listing.
        store.setTagFilter("cosplay");
        assertEquals(Collections.singletonList("old"), uuids(store.getMessages()));
        store.setTagFilter(null);

        // Sync flags: saved unsynced, then synced by a save that does not bump the version.
        assertEquals(2, store.getUnSyncedMessages().size());
        // Re-saving "old" with the second flag set marks it synced and leaves "new" pending. The
        // first flag is false, so after idle the event count is still one.
        store.saveMessage(message("old", null, 300, 1_000_000L, "cosplay", true), false, true);
        assertEquals(Collections.singletonList("new"), uuids(store.getUnSyncedMessages()));
        AppRun.idle();
        assertEquals(1, mEvents.size());

        // Delete hides the message and lists it until its deletion is synced.
        store.deleteMessage("new");
        // Once deleted, the message is gone from lookups and from the listing straight away, and
        // its id waits in the user-deleted list.
        assertNull(store.getMessage("new"));
        assertEquals(Collections.singletonList("old"), uuids(store.getMessages()));
        assertEquals(Collections.singletonList("new"), store.getUserDeletedMessageIds());
        // Confirming the deletion empties the pending list; the message stays hidden afterwards.
        store.markDeleteSynced("new");
        assertTrue(store.getUserDeletedMessageIds().isEmpty());
        assertNull(store.getMessage("new"));
        // Leaves the bus holding no reference to this test instance once the test ends.
        BusProvider.unregister(this);
    }

    @Test
    public void repliesHiddenAndUnknownAuthorsLeftOutAndEmptySaveSilent() throws Exception {
        AppRun.start();
        clear();
        BusProvider.register(this);
        SocialMessageStore store = SocialMessageStore.getInstance();
        int version = store.getVersion();
        // An empty batch saved with the bump flag changes neither the version nor the event list.
        store.saveMessages(new ArrayList<SocialMessage>(), true, false);
        AppRun.idle();
        assertTrue(mEvents.isEmpty());
        assertEquals(version, store.getVersion());

        // Only "top" is listed: "reply" has a parent, "hidden" is saved not visible, and
        // "stranger" has author 999999, which the test name treats as unknown.
        store.saveMessages(Arrays.asList(message("top", null, 300, 1_000L, "a", true),
                message("reply", "top", 300, 2_000L, "a", true),
                message("hidden", null, 300, 3_000L, "a", false),
                message("stranger", null, 999999, 4_000L, "a", true)), false, false);
        assertEquals(Collections.singletonList("top"), uuids(store.getMessages()));
        assertNull(store.getMessage("hidden"));
        // A reply is left out of the listing but can still be found by uuid, with its parent kept.
        assertEquals("top", store.getMessage("reply").getParentUUID());
        BusProvider.unregister(this);
    }

    @Test
    public void aMessageTheUserUnlikedDropsTheUsersLike() throws Exception {
        AppRun.start();
        clear();
        // Turned into a string because like ids are strings and must compare equal to this one.
        String me = String.valueOf(AttendeeApi.getInstance().getCurrentAttendeeId());
        SocialMessageStore store = SocialMessageStore.getInstance();
        // Built with the longer constructor. Of the two likes given, the store drops the one
        // carrying the current attendee's id on save and keeps "301".
        store.saveMessage(new SocialMessage("m", null, new Attendee(300), new Date(1_000L), 2, 0, null, null, "hi",
                Arrays.asList(new SocialMessage.Like(me), new SocialMessage.Like("301")), null, false, null, true, null, true),
                false, false);
        List<SocialMessage.Like> likes = store.getMessage("m").getLikes();
        assertEquals(1, likes.size());
        assertEquals("301", likes.get(0).getAttendeeId());
    }
}
