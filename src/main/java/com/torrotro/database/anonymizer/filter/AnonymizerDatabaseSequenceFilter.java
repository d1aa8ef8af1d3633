/*
 * Lists every table of the connection, drops those named in the rules' excluded list, and hands
 * the rest to DbUnit's sequence filter, which orders them by their foreign keys.
 */
package com.torrotro.database.anonymizer.filter;

import com.torrotro.database.anonymizer.model.AnonymizerRules;

import java.sql.SQLException;
import java.util.Arrays;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.DatabaseSequenceFilter;
import org.dbunit.dataset.DataSetException;

/**
 * The connection's tables less the excluded ones, parents before children.
 */
public class AnonymizerDatabaseSequenceFilter extends DatabaseSequenceFilter {

    public AnonymizerDatabaseSequenceFilter(AnonymizerRules rules, DatabaseConnection connection) throws DataSetException, SQLException {
        // The match is exact and case-sensitive, so "secrets" would not exclude SECRETS.
        super(connection, Arrays.stream(connection.createDataSet().getTableNames())
                .filter(tableName -> !rules.getExcludedTables().contains(tableName))
                .toArray(String[]::new));
    }
}
