package com.bm.xchange.toolkit.cli.remote.http.auth.oauth;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

/**
 * Token stores live in the conf folder, one a host and scope:
 * token_&lt;host&gt;_&lt;scopes&gt;.properties, where every character other than a letter, digit,
 * '.' or '-' is written '_'.
 */
public class TokenManager {

    /**
     * A null host, or no store there, deletes nothing.
     */
    public void deleteTokenStoreFile(BootstrapConf bootstrapConf, String host, String scopes) throws IOException {
        if (host != null) {
            String name = ("token_" + host + "_" + Objects.toString(scopes, "")).replaceAll("[^A-Za-z0-9.-]", "_");
            Files.deleteIfExists(bootstrapConf.getConfFileLocation(name));
        }
    }
}
