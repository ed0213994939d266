package com.bm.xchange.toolkit.bootstrap;

import java.nio.file.Path;

/**
 * Where the toolkit keeps its configuration files.
 */
public class BootstrapConf {
    private final Path confFolder;

    public BootstrapConf(Path confFolder) {
        this.confFolder = confFolder;
    }

    /**
     * The file of the given name in the conf folder: "oauth" is the OAuth properties file.
     */
    public Path getConfFileLocation(String name) {
        return confFolder.resolve(name + ".properties");
    }
}
