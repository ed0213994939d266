package com.bm.xchange.toolkit.bootstrap;

import java.nio.file.Path;

/**
 * The conf folder is .cpq-toolkit/conf under the user's home, read when a command runs.
 */
public class BootstrapConfLoader {

    public BootstrapConf load() {
        return new BootstrapConf(Path.of(System.getProperty("user.home"), ".cpq-toolkit", "conf"));
    }
}
