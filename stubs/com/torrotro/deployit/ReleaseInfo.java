// Stand-in for the server's release information, which is part of the server and not served
// anywhere: it reports the version and build time that this build records in
// release-info.properties beside it.
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ReleaseInfo {

    private final Properties properties = new Properties();

    public static ReleaseInfo getReleaseInfo() {
        ReleaseInfo releaseInfo = new ReleaseInfo();
        try (InputStream input = ReleaseInfo.class.getResourceAsStream("release-info.properties")) {
            releaseInfo.properties.load(input);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return releaseInfo;
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getDate() {
        return properties.getProperty("date");
    }
}
