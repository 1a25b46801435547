package com.pritelor.screen.bot.data;

/**
 * A source a bot queries; its name is the key of a service registered with the
 * BotApiServiceManager (e.g. "eventbase").
 */
public class BotSource {
    private final String mName;

    /**
     * The id is accepted but not kept.
     */
    public BotSource(long id, String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
