/*
 * Loads a flat XML dump back into the reporting or repository database. start opens the connection
 * and may turn on batching. It then streams the file from getStreamingDataset into the database
 * operation chosen for the database type and refresh flag. Last, resetSequences realigns
 * PostgreSQL ID sequences with the loaded rows. Errors from closing the connection are logged, not
 * thrown, so they cannot hide an import failure.
 */
package com.torrotro.database.anonymizer;

import com.torrotro.database.anonymizer.utils.DbUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.stream.StreamingDataSet;
import org.dbunit.dataset.xml.FlatXmlProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class Import {

    private static final Logger logger = LoggerFactory.getLogger(Import.class);

    public static void start(AnonymizerOptions options) throws Exception {
        logger.info("Data import has been started. Please wait....");
        DatabaseConnection connection = null;
        try {
            int batchSize = options.getBatchSize();
            connection = DbUtil.getDatabaseConnection(options.isReportingDb());
            // A batch size of zero or less leaves the connection's default statement handling
            // unchanged.
            if(batchSize > 0) {
                DbUtil.enableBatchProcessing(connection, batchSize);
            }
            // The dataset is streamed, so the file is read row by row while the operation executes
            // rather than loaded up front.
            StreamingDataSet dataSet = getStreamingDataset(options.isReportingDb(), options.getSourceFileName());
            String databaseName = DbUtil.getDatabaseName(connection.getConnection());

            DbUtil.getDatabaseOperation(databaseName, options.isDbRefresh()).execute(connection, dataSet);

            // Sequences are reset only after all rows are in, because the new values depend on the
            // highest loaded IDs.
            resetSequences(connection, databaseName);

            logger.info("Data import has been successfully finished");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException exception) {
                    logger.error("Exception occurred while closing the connection ", exception);
                }
            }
        }
    }

    private static StreamingDataSet getStreamingDataset(boolean isReportingDb, String fileName) {
        String defaultFileName = isReportingDb ? "xl-deploy-reporting-dump.xml" : "xl-deploy-repository-dump.xml";
        // A null file name falls back to the default dump name for the chosen database. The true
        // argument takes table metadata from the DTD named in the dump's doctype.
        FlatXmlProducer producer = new FlatXmlProducer(new InputSource(fileName != null ? fileName : defaultFileName), true);
        producer.setValidating(false);
        producer.setColumnSensing(false);
        return new StreamingDataSet(producer);
    }

    private static void resetSequences(DatabaseConnection connection, String databaseName) throws SQLException {
        // Other databases are left untouched; the name comparison ignores case.
        if (DatabaseName.POSTGRES.getName().equalsIgnoreCase(databaseName)) {
            Statement seqStmt = connection.getConnection().createStatement();
            seqStmt.closeOnCompletion();
            try (ResultSet rs = seqStmt.executeQuery("SELECT c.relname FROM pg_class c WHERE c.relkind = 'S';")) {
                while (rs.next()) {
                    String sequence = rs.getString("relname");
                    // A sequence named "USERS_ID_seq" maps to table "USERS". Names without that suffix
                    // belong to no ID column and are skipped.
                    if (!sequence.endsWith("_ID_seq")) {
                        continue;
                    }
                    String table = sequence.replace("_ID_seq", "");

                    Statement updStmt = connection.getConnection().createStatement();
                    updStmt.closeOnCompletion();

                    // Identifiers are double-quoted, so names match case-sensitively. For example,
                    // if the largest ID in USERS is 41, sequence USERS_ID_seq is set to 42.
                    String query = "SELECT SETVAL('\"%s\"', (SELECT MAX(\"ID\")+1 FROM \"%s\"));";
                    query = String.format(query, sequence, table);
                    // Closing the result set closes its statement too.
                    updStmt.executeQuery(query).close();
                }
            }
        }
    }
}
