/*
 * Prints the banner, parses the arguments into AnonymizerOptions and runs either the export or the
 * import. A parse error, or a missing or doubled mode, prints the message and the usage to
 * standard error and exits with status 1, so no job runs.
 */
package com.torrotro.database.anonymizer;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class Anonymizer {

    public static void main(String[] args) throws Exception {
        new AnonymizerBanner().printBanner(System.out);
        AnonymizerOptions options = new AnonymizerOptions();
        CmdLineParser parser = new CmdLineParser(options);
        try {
            parser.parseArgument(args);
            // Equal flags mean that both modes or neither were given.
            if (options.isExport() == options.isImport()) {
                throw new CmdLineException(parser, "Exactly one of -export and -import is required", null);
            }
        } catch (CmdLineException exception) {
            System.err.println(exception.getMessage());
            System.err.println("java com.torrotro.database.anonymizer.Anonymizer -export|-import [options]");
            parser.printUsage(System.err);
            System.exit(1);
        }
        if (options.isExport()) {
            Export.start(options.isReportingDb());
        } else {
            Import.start(options);
        }
    }
}
