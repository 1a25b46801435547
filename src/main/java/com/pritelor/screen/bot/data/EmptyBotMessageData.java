package com.pritelor.screen.bot.data;

/**
 * Payload of messages that carry nothing beyond their text.
 */
public class EmptyBotMessageData implements BotMessageData {

    /**
     * Returning null leaves the data column empty, and deserialize ignores its input because there
     * is nothing to restore.
     */
    @Override
    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(String data) {
    }
}
