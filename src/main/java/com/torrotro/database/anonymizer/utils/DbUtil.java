/*
 * Builds DbUnit connections to the repository or reporting database from one properties file,
 * tunes DbUnit to the vendor that the JDBC driver reports, and picks the DbUnit operation that an
 * import runs. The vendor is told by the product name, compared case-insensitively with the
 * DatabaseName values, so the same name decides both the connection settings and the operation.
 */
package com.torrotro.database.anonymizer.utils;

import com.torrotro.database.anonymizer.DatabaseName;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.ext.mssql.InsertIdentityOperation;
import org.dbunit.ext.mysql.MySqlDataTypeFactory;
import org.dbunit.ext.mysql.MySqlMetadataHandler;
import org.dbunit.ext.postgresql.PostgresqlDataTypeFactory;
import org.dbunit.operation.DatabaseOperation;

public class DbUtil {

    /**
     * Opens the repository or reporting database named in db-anonymize.properties on the
     * classpath. Table names are matched case-sensitively and escaped in the vendor's quotes.
     */
    public static DatabaseConnection getDatabaseConnection(boolean isReportingDb) throws ClassNotFoundException, SQLException, DatabaseUnitException, InstantiationException, IllegalAccessException, IOException {
        Properties properties = new Properties();
        // A missing file gives a null stream, which Properties.load rejects with a
        // NullPointerException.
        try (InputStream input = DbUtil.class.getClassLoader().getResourceAsStream("db-anonymize.properties")) {
            properties.load(input);
        }
        // Every key carries the prefix, e.g. reporting.db-url or repository.db-url.
        String prefix = isReportingDb ? "reporting." : "repository.";
        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName(properties.getProperty(prefix + "db-driver-classname")).newInstance();
        Connection jdbcConnection = DriverManager.getConnection(properties.getProperty(prefix + "db-url"),
                properties.getProperty(prefix + "db-username"), properties.getProperty(prefix + "db-password"));

        String databaseName = getDatabaseName(jdbcConnection);
        DatabaseConnection connection;
        if (DatabaseName.MYSQL.getName().equalsIgnoreCase(databaseName) || DatabaseName.MARIADB.getName().equalsIgnoreCase(databaseName)) {
            // Scoped to the connected database, else the tables of every database on the server are seen.
            connection = new DatabaseConnection(jdbcConnection, jdbcConnection.getCatalog());
            connection.getConfig().setProperty(DatabaseConfig.PROPERTY_METADATA_HANDLER, new MySqlMetadataHandler());
            connection.getConfig().setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new MySqlDataTypeFactory());
            // DbUnit puts each table and column name in place of the ?, so USERS becomes `USERS`.
            connection.getConfig().setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "`?`");
        } else {
            connection = new DatabaseConnection(jdbcConnection);
            // Other vendors, SQL Server among them, keep DbUnit's default data type factory.
            if (DatabaseName.POSTGRES.getName().equalsIgnoreCase(databaseName)) {
                connection.getConfig().setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new PostgresqlDataTypeFactory());
            }
            connection.getConfig().setProperty(DatabaseConfig.PROPERTY_ESCAPE_PATTERN, "\"?\"");
        }
        // Goes with the quoted names: "USERS" and "users" stay distinct, so the excluded-table
        // names must match the case that the database reports.
        connection.getConfig().setFeature(DatabaseConfig.FEATURE_CASE_SENSITIVE_TABLE_NAMES, true);
        return connection;
    }

    /**
     * Turns on JDBC batching with the given size for the operations that DbUnit runs afterwards on
     * this connection, so it must be called before the import operation executes.
     */
    public static void enableBatchProcessing(DatabaseConnection connection, int batchSize) {
        connection.getConfig().setFeature(DatabaseConfig.FEATURE_BATCHED_STATEMENTS, true);
        connection.getConfig().setProperty(DatabaseConfig.PROPERTY_BATCH_SIZE, batchSize);
    }

    public static String getDatabaseName(Connection connection) throws SQLException {
        return connection.getMetaData().getDatabaseProductName();
    }

    /**
     * A refresh updates existing rows and inserts new ones; otherwise rows are inserted. A clean
     * insert cannot run on a streaming dataset.
     */
    public static DatabaseOperation getDatabaseOperation(String databaseName, boolean isDbRefresh) {
        // For SQL Server the InsertIdentityOperation wrappers switch IDENTITY_INSERT on around
        // each table, so identity columns keep the dumped ids.
        if (DatabaseName.MSSQL.getName().equalsIgnoreCase(databaseName)) {
            return isDbRefresh ? InsertIdentityOperation.REFRESH : InsertIdentityOperation.INSERT;
        }
        return isDbRefresh ? DatabaseOperation.REFRESH : DatabaseOperation.INSERT;
    }
}
