/*
 * Dumps either the reporting or the repository database, chosen by the flag, to a flat XML file
 * plus a matching DTD, anonymizing values on the way out. start opens the connection and
 * getReplacementDataset builds a filtered view that replaces values, using rules from
 * getAnonymizerRules. Both writers then pull every table through that view. The connection is
 * closed in the finally block even when writing fails.
 */
package com.torrotro.database.anonymizer;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.database.anonymizer.dataset.XldReplacementDataSet;
import com.torrotro.database.anonymizer.filter.AnonymizerDatabaseSequenceFilter;
import com.torrotro.database.anonymizer.model.AnonymizerRules;
import com.torrotro.database.anonymizer.model.ContentToAnonymize;
import com.torrotro.database.anonymizer.utils.DbUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.filter.ITableFilter;
import org.dbunit.dataset.xml.FlatDtdDataSet;
import org.dbunit.dataset.xml.FlatXmlWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Export {

    private static final Logger logger = LoggerFactory.getLogger(Export.class);

    /**
     * Both output files use relative paths, so they land in the process's working directory and
     * overwrite any earlier dump of the same name. Exceptions from any step, including close,
     * propagate to the caller.
     */
    public static void start(boolean isReportingDb) throws ClassNotFoundException, SQLException, DatabaseUnitException, InstantiationException, IllegalAccessException, IOException {
        logger.info("Data export has been started. Please wait....");

        DatabaseConnection connection = null;
        try {
            connection = DbUtil.getDatabaseConnection(isReportingDb);
            XldReplacementDataSet replacementDataSet = getReplacementDataset(connection);

            String fileName = isReportingDb ? "xl-deploy-reporting-dump.xml" : "xl-deploy-repository-dump.xml";
            String dtdFileName = isReportingDb ? "xl-deploy-reporting-dump.dtd" : "xl-deploy-repository-dump.dtd";
            try (FileOutputStream xmlOutput = new FileOutputStream(new File(fileName))) {
                FlatXmlWriter datasetWriter = new FlatXmlWriter(xmlOutput);
                // The doctype names the DTD by its bare file name, so the two files must be kept
                // side by side.
                datasetWriter.setDocType(dtdFileName);

                // Rows are not anonymized in advance: the writer iterates the dataset, and each
                // table it receives is wrapped so values are replaced as they are read.
                datasetWriter.write(replacementDataSet);
            }
            try (FileOutputStream dtdOutput = new FileOutputStream(new File(dtdFileName))) {
                // The DTD is built from the same dataset, so it describes the same filtered tables
                // as the XML.
                FlatDtdDataSet.write(replacementDataSet, dtdOutput);
            }

            logger.info("Data export has been successfully finished. You can find " + fileName + " in the server home directory");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    private static XldReplacementDataSet getReplacementDataset(DatabaseConnection connection)
            throws SQLException, DataSetException, IOException {
        AnonymizerRules rules = getAnonymizerRules();
        // The filter, built from the rules and the live connection, decides which tables appear;
        // FilteredDataSet applies it to the full database dataset.
        ITableFilter filter = new AnonymizerDatabaseSequenceFilter(rules, connection);
        IDataSet dataset = new FilteredDataSet(filter, connection.createDataSet());
        XldReplacementDataSet replacementDataSet = new XldReplacementDataSet(dataset);
        // Each key/value rule becomes a substring replacement; a later entry with the same key
        // overwrites an earlier one, and pairs with a null side are dropped.
        for (ContentToAnonymize item : rules.getReplacementItems()) {
            replacementDataSet.addReplacementSubstring(
                    item.getKey(),
                    item.getValue()
            );
        }
        // Column rules are checked before substring replacement for every value, so they win when
        // both match.
        replacementDataSet.addReplacementTablesInput(rules.getTableValueReplacements());
        return replacementDataSet;
    }

    private static AnonymizerRules getAnonymizerRules() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        DefaultPrettyPrinter defaultPrettyPrinter = new DefaultPrettyPrinter();
        defaultPrettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
        defaultPrettyPrinter.indentObjectsWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
        objectMapper.setDefaultPrettyPrinter(defaultPrettyPrinter);
        // When db-anonymize.json is not on the classpath, the built-in default rules are used.
        // Otherwise the resource is read from its URL, in a folder or a jar; the mapper closes the stream.
        URL anonymizerConfiguration = DbUtil.class.getClassLoader().getResource("db-anonymize.json");
        // The defaults are kept only when the resource is missing; a present but malformed file
        // fails with an IOException instead of falling back.
        AnonymizerRules anonymizerRules = AnonymizerRules.createDefault();
        if(anonymizerConfiguration == null){
            logger.info("Default configuration for anonymizer not found.");
        } else {
            anonymizerRules = objectMapper.readValue(anonymizerConfiguration.openStream(), AnonymizerRules.class);
        }

        return anonymizerRules;
    }
}
