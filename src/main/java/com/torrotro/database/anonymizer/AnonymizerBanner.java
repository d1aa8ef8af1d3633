package com.torrotro.database.anonymizer;

import com.torrotro.deployit.ReleaseInfo;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnonymizerBanner {

    public void printBanner(PrintStream out) {
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        out.printf("Acme Release anonymizer version %s (built at %s)%n", releaseInfo.getVersion(), releaseInfo.getDate());
        // The end year is taken from the clock at run time.
        out.printf("(c) 2008-%s Acme%n", new SimpleDateFormat("yyyy").format(new Date()));
    }
}
