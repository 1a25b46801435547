package com.selbero.azimov.model;

/**
 * An index item row (speaker, exhibitor, artist...), short table name "et".
 */
public class Index extends DataObject {

    public Index(long serial) {
        // The type "index" differs from the table name "index_item"; equality uses the type.
        super("index", "index_item", serial);
    }
}
