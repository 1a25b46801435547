package com.selbero.azimov.factories;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DirectMessageInbox_Fragment;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.tile.BadgeTile;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Logged in with the attendee database present: the direct-message inbox tile with its unread count.
 */
public class GenericProfileTileFactory implements ProfileTileFactory {

    @Override
    public List<ProfileTile> getTiles(Context context) {
        List<ProfileTile> tiles = new ArrayList<>();
        // Without the attendee database the list is empty and no tile shows.
        if (AttendeeApi.getInstance().isDBPresent()) {
            tiles.add(new BadgeTile() {
                @Override
                public CharSequence getBadgeCount(Context context) {
                    // Read on every call, so the badge follows the current unread count.
                    return String.valueOf(DirectMessageInbox_Fragment.getUnreadCount());
                }

                @Override
                public String getTitle(Context context) {
                    return context.getString(R.string.direct_messages);
                }

                @Override
                public Drawable getIcon(Context context) {
                    // Uses the generic attendee placeholder drawable as the tile icon.
                    return Theme.DrawableBuilder.with(context).res(R.drawable.placeholder_generic_attendee).build();
                }

                @Override
                public void onClick(FragmentActivity activity) {
                    // Navigates through ReplaceInfoUtil; the given activity is not used.
                    ReplaceInfoUtil.post(Nav.byClassName(DirectMessageInbox_Fragment.class.getName()));
                }
            });
        }
        return tiles;
    }
}
