/*
 * Integration tests that rebuild the same three tables in both databases before each test and
 * write the rules file beside db-anonymize.properties, where the code under test finds it on the
 * classpath. Each test then runs Export or Import in this JVM, or the main class in a child JVM,
 * and checks the dump files in the working directory or the rows read back. The rules file is
 * removed after each test.
 */
package com.torrotro.database.anonymizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.database.anonymizer.utils.DbUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Runs the jobs against the databases in db-anonymize.properties: the repository on PostgreSQL,
 * the reporting database on MariaDB.
 */
class AnonymizerTest {

    /**
     * Dropping first gives every test fresh rows and ids that start at 1; the names are quoted in
     * upper case so both databases keep that case.
     */
    private static final String[] SCHEMA = {
            "DROP TABLE IF EXISTS \"ORDERS\", \"USERS\", \"SECRETS\"",
            "CREATE TABLE \"USERS\" (\"ID\" SERIAL PRIMARY KEY, \"NAME\" VARCHAR(50), \"EMAIL\" VARCHAR(50))",
            // Named so that a plain alphabetical order would put the child first.
            "CREATE TABLE \"ORDERS\" (\"ID\" SERIAL PRIMARY KEY, \"USER_ID\" INT, \"NOTE\" VARCHAR(50), FOREIGN KEY (\"USER_ID\") REFERENCES \"USERS\" (\"ID\"))",
            "CREATE TABLE \"SECRETS\" (\"ID\" SERIAL PRIMARY KEY, \"TOKEN\" VARCHAR(50))",
            "INSERT INTO \"USERS\" (\"NAME\", \"EMAIL\") VALUES ('Ann', 'ann@acme.com'), ('Bob', 'bob@acme.com')",
            "INSERT INTO \"ORDERS\" (\"USER_ID\", \"NOTE\") VALUES (1, 'for ann@acme.com'), (2, 'none')",
            "INSERT INTO \"SECRETS\" (\"TOKEN\") VALUES ('s3cret')"
    };

    /**
     * Replaces acme.com in every value, sets USERS.NAME twice and leaves SECRETS out; the expected
     * rows below show that the first USERS.NAME entry wins.
     */
    private static final String RULES = """
            {
              "replacementItems": [{"key": "acme.com", "value": "example.org"}],
              "tableValueReplacements": [
                {"table": "USERS", "column": "NAME", "value": "anon"},
                {"table": "USERS", "column": "NAME", "value": "second"}
              ],
              "excludedTables": ["SECRETS"]
            }
            """;

    private static final List<String> ANONYMIZED_USERS = List.of("1|anon|ann@example.org", "2|anon|bob@example.org");

    /**
     * The second note has no acme.com, so it is kept as it is.
     */
    private static final List<String> ANONYMIZED_ORDERS = List.of("1|1|for ann@example.org", "2|2|none");

    private Path rulesFile;

    @BeforeEach
    void createDatabasesAndRules() throws Exception {
        execute(false, SCHEMA);
        // ANSI_QUOTES makes MariaDB read the double-quoted names as identifiers; it is a session
        // setting, so it only works because execute runs all the statements on one connection.
        List<String> mariaDbSchema = new ArrayList<>(List.of("SET sql_mode = 'ANSI_QUOTES'"));
        for (String sql : SCHEMA) {
            mariaDbSchema.add(sql.replace("SERIAL", "INT AUTO_INCREMENT"));
        }
        execute(true, mariaDbSchema.toArray(String[]::new));
        // Path.of on the resource URI needs the properties file to sit in a directory, not inside
        // a jar.
        rulesFile = Path.of(DbUtil.class.getClassLoader().getResource("db-anonymize.properties").toURI()).resolveSibling("db-anonymize.json");
        Files.writeString(rulesFile, RULES);
    }

    @AfterEach
    void removeRules() throws Exception {
        // Tolerates a file that a test has already deleted or moved.
        Files.deleteIfExists(rulesFile);
    }

    @Test
    void exportWritesAnonymizedDumpWithItsDtdParentsFirst() throws Exception {
        Export.start(false);

        String xml = Files.readString(Path.of("xl-deploy-repository-dump.xml"));
        assertTrue(xml.contains("<!DOCTYPE dataset SYSTEM \"xl-deploy-repository-dump.dtd\">"));
        // USERS precedes ORDERS although alphabetical order would put ORDERS first, so the dump
        // follows the foreign key.
        assertTrue(xml.indexOf("<USERS ") < xml.indexOf("<ORDERS "));
        assertTrue(xml.contains("<USERS ID=\"1\" NAME=\"anon\" EMAIL=\"ann@example.org\"/>"));
        assertTrue(xml.contains("NOTE=\"for ann@example.org\""));
        assertFalse(xml.contains("SECRETS"));
        // No acme.com is left in any table, the ORDERS note included.
        assertFalse(xml.contains("acme.com"));
        assertTrue(Files.readString(Path.of("xl-deploy-repository-dump.dtd")).contains("<!ATTLIST ORDERS"));
    }

    @Test
    void exportWithoutRulesFileKeepsEveryTableAndValue() throws Exception {
        // With no rules file every table, SECRETS too, and every value is exported unchanged.
        Files.delete(rulesFile);

        Export.start(false);

        String xml = Files.readString(Path.of("xl-deploy-repository-dump.xml"));
        assertTrue(xml.contains("<USERS ID=\"1\" NAME=\"Ann\" EMAIL=\"ann@acme.com\"/>"));
        assertTrue(xml.contains("<SECRETS ID=\"1\" TOKEN=\"s3cret\"/>"));
    }

    @Test
    void importLoadsDumpInBatchesAndRealignsPostgresSequences() throws Exception {
        Export.start(false);
        // RESTART IDENTITY resets USERS_ID_seq to 1, so the check below shows that the import
        // moved it past the imported ids.
        execute(false, "TRUNCATE \"ORDERS\", \"USERS\" RESTART IDENTITY");

        Import.start(options("-import", "-batch-size", "1"));

        assertEquals(ANONYMIZED_USERS, query(false, "SELECT * FROM \"USERS\" ORDER BY \"ID\""));
        assertEquals(ANONYMIZED_ORDERS, query(false, "SELECT * FROM \"ORDERS\" ORDER BY \"ID\""));
        // The imported ids are 1 and 2, so a realigned sequence returns at least 3.
        int next = Integer.parseInt(query(false, "SELECT nextval('\"USERS_ID_seq\"')").get(0));
        assertTrue(next > 2, "sequence continues at " + next);
    }

    @Test
    void refreshImportUpdatesChangedRowsAndInsertsMissingOnes() throws Exception {
        Export.start(false);
        // Row 1 now differs from the dump and order 2 is gone, so the refresh must update one row
        // and insert the other.
        execute(false, "UPDATE \"USERS\" SET \"NAME\" = 'changed' WHERE \"ID\" = 1", "DELETE FROM \"ORDERS\" WHERE \"ID\" = 2");

        Import.start(options("-import", "-refresh"));

        assertEquals(ANONYMIZED_USERS, query(false, "SELECT * FROM \"USERS\" ORDER BY \"ID\""));
        assertEquals(ANONYMIZED_ORDERS, query(false, "SELECT * FROM \"ORDERS\" ORDER BY \"ID\""));
    }

    @Test
    void reportingSideExportsAndImportsItsOwnDatabase() throws Exception {
        // The reporting side writes its own dump file and reads the MariaDB database.
        Export.start(true);
        assertTrue(Files.readString(Path.of("xl-deploy-reporting-dump.xml")).contains("NAME=\"anon\""));
        execute(true, "DELETE FROM ORDERS", "DELETE FROM USERS");

        Import.start(options("-import", "-reporting", "-source", "xl-deploy-reporting-dump.xml"));

        assertEquals(ANONYMIZED_USERS, query(true, "SELECT * FROM USERS ORDER BY ID"));
    }

    @Test
    void startPrintsUsageAndFailsOnBadArguments() throws Exception {
        // One run passes a non-integer batch size, which args4j rejects; the other gives no mode,
        // which main rejects. Both must exit non-zero and print the usage with the N metaVar and
        // the line ending in " Acme" that is printed before parsing.
        for (String[] args : new String[][] {{"-export", "-batch-size", "x"}, {"-reporting"}}) {
            Process process = start(System.getProperty("java.class.path"), args);
            String output = new String(process.getInputStream().readAllBytes());

            assertNotEquals(0, process.waitFor(), output);
            assertTrue(output.contains("-batch-size N"), output);
            assertTrue(output.contains(" Acme" + System.lineSeparator()), output);
        }
    }

    @Test
    void exportReadsRulesFromAClasspathFolderWhosePathHasSpaces() throws Exception {
        // The folder is relative to the working directory and has a space in its name; moving the
        // rules there and putting the folder first on the child's classpath checks that the rules
        // are read from such a path.
        Path folder = Files.createDirectories(Path.of("rules folder"));
        Files.move(rulesFile, folder.resolve(rulesFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);

        Process process = start(folder.toAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"), "-export");
        String output = new String(process.getInputStream().readAllBytes());

        assertEquals(0, process.waitFor(), output);
        assertTrue(Files.readString(Path.of("xl-deploy-repository-dump.xml")).contains("NAME=\"anon\""));
    }

    /**
     * Runs the main class in a new JVM from the same Java home, with standard error merged into
     * standard output so that the usage messages are captured too.
     */
    private static Process start(String classPath, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, Anonymizer.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * Parses like main but skips its check that exactly one mode is set.
     */
    private static AnonymizerOptions options(String... args) throws Exception {
        AnonymizerOptions options = new AnonymizerOptions();
        new CmdLineParser(options).parseArgument(args);
        return options;
    }

    /**
     * Opens a new connection for each call, runs the statements on it in order and closes it
     * afterwards.
     */
    private static void execute(boolean isReportingDb, String... sql) throws Exception {
        try (Connection connection = DbUtil.getDatabaseConnection(isReportingDb).getConnection();
             Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }

    /**
     * Reads every row with getString for each column, so integers come back as text such as "1",
     * and joins the values with "|".
     */
    private static List<String> query(boolean isReportingDb, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DbUtil.getDatabaseConnection(isReportingDb).getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                    values.add(resultSet.getString(column));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }
}
