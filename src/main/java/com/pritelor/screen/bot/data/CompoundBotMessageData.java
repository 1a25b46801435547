package com.pritelor.screen.bot.data;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Payload of a compound message: references to event-database objects that make up the reply.
 */
public interface CompoundBotMessageData extends BotMessageData {

    @NonNull
    List<Item> getItems();

    /**
     * A data object reference: its type (e.g. "event", "venue") and serial.
     */
    class Item {
        private final String mType;
        private final long mSerial;

        /**
         * Serial is not range checked here. EbCompoundBotMessageData drops negative serials before
         * building items.
         */
        public Item(@NonNull String type, long serial) {
            mType = type;
            mSerial = serial;
        }

        @NonNull
        public String getType() {
            return mType;
        }

        public long getSerial() {
            return mSerial;
        }
    }
}
