package com.pritelor.screen.bot.data;

/**
 * The bot_message table of the user database. DatabaseBotMessageStore reads rows by position in
 * PROJECTION order.
 */
public class BotMessageTable {

    /**
     * CREATE_TABLE uses IF NOT EXISTS, so it leaves an existing bot_message as it is. A column
     * added to the statement does not reach tables created earlier.
     */
    public static final String TABLE_NAME = "bot_message";

    /**
     * Order matters because rows are read by index. CREATE_TABLE lists the columns in the same
     * order. Add new columns at the end of both; reordering shifts every read.
     */
    public static final String[] PROJECTION = new String[]{
            "id",
            "guid",
            "request_status",
            "type",
            "intent",
            "received_timestamp",
            "sent_timestamp",
            "recipient_id",
            "sender_id",
            "text",
            "data"
    };

    /**
     * Timestamps are epoch milliseconds. id is the primary key so that replace with an id rewrites
     * the row in place.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "guid TEXT,"
                    + "request_status TEXT,"
                    + "type TEXT,"
                    + "intent TEXT,"
                    + "received_timestamp INTEGER,"
                    + "sent_timestamp INTEGER,"
                    + "recipient_id TEXT,"
                    + "sender_id TEXT,"
                    + "text TEXT,"
                    + "data TEXT)";
}
