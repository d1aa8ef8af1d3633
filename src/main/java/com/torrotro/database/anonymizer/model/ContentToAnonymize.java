package com.torrotro.database.anonymizer.model;

/**
 * A substring of any value and its replacement.
 */
public class ContentToAnonymize {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
