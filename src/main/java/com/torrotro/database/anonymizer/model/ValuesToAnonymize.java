package com.torrotro.database.anonymizer.model;

/**
 * A fixed value for every row of one column of one table.
 */
public class ValuesToAnonymize {

    private String table;
    private String column;
    private String value;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}
