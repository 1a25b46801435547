/*
 * Immutable holder for one bot: guid, numeric id, display name and avatar string. All four are set
 * once in the constructor and exposed through plain getters, with no checks or conversion.
 */
package com.pritelor.screen.bot.data;

/**
 * A bot row of the event database.
 */
public class DataBot {
    private final String mGuid;
    private final long mId;
    private final String mName;
    private final String mAvatar;

    public DataBot(String guid, long id, String name, String avatar) {
        mGuid = guid;
        mId = id;
        mName = name;
        mAvatar = avatar;
    }

    public String getGuid() {
        return mGuid;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** Avatar url or drawable name. */
    public String getAvatar() {
        return mAvatar;
    }
}
