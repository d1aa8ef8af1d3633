package com.torrotro.database.anonymizer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules read from db-anonymize.json. A list that the file leaves out stays empty.
 */
public class AnonymizerRules {

    private List<ContentToAnonymize> replacementItems = new ArrayList<>();
    private List<ValuesToAnonymize> tableValueReplacements = new ArrayList<>();
    private List<String> excludedTables = new ArrayList<>();

    /**
     * All tables, nothing replaced.
     */
    public static AnonymizerRules createDefault() {
        return new AnonymizerRules();
    }

    public List<ContentToAnonymize> getReplacementItems() {
        return replacementItems;
    }

    public List<ValuesToAnonymize> getTableValueReplacements() {
        return tableValueReplacements;
    }

    public List<String> getExcludedTables() {
        return excludedTables;
    }
}
