/*
 * Holds the command-line switches that args4j fills in from the field annotations; main reads the
 * mode flags and passes the whole object to the import.
 */
package com.torrotro.database.anonymizer;

import org.kohsuke.args4j.Option;

public class AnonymizerOptions {

    @Option(name = "-export", usage = "Export the database to a flat XML dump and its DTD")
    private boolean export;

    @Option(name = "-import", usage = "Import a flat XML dump into the database")
    private boolean isImport;

    @Option(name = "-reporting", usage = "Use the reporting database instead of the repository database")
    private boolean reportingDb;

    @Option(name = "-refresh", usage = "Update existing rows and insert new ones instead of a plain insert")
    private boolean dbRefresh;

    /**
     * Stays 0 when the option is absent; a value that is not an integer makes args4j fail the
     * parse.
     */
    @Option(name = "-batch-size", metaVar = "N", usage = "Insert in JDBC batches of N rows (0: no batching)")
    private int batchSize;

    /**
     * Null when the option is absent.
     */
    @Option(name = "-source", metaVar = "FILE", usage = "The dump to import (default: the name that the export writes)")
    private String sourceFileName;

    public boolean isExport() {
        return export;
    }

    public boolean isImport() {
        return isImport;
    }

    public boolean isReportingDb() {
        return reportingDb;
    }

    public boolean isDbRefresh() {
        return dbRefresh;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }
}
