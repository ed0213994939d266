package com.bm.xchange.toolkit.workspace;

import java.util.Properties;

/**
 * A workspace and its settings.
 */
public class Workspace {
    private final Properties settings;

    public Workspace(Properties settings) {
        this.settings = settings;
    }

    /**
     * The value of a setting, or null when it is not set.
     */
    public String getSetting(String name) {
        return settings.getProperty(name);
    }
}
