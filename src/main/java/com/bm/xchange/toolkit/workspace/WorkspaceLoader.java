/*
 * Looks for SETTINGS_FILE in the directory the JVM was started in and, when it is there, loads its
 * properties as the Workspace.
 */
package com.bm.xchange.toolkit.workspace;

import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The current folder is a workspace when it holds the settings file.
 */
public class WorkspaceLoader {
    public static final String SETTINGS_FILE = "workspace.properties";
    private final FileSystem fileSystem;

    public WorkspaceLoader(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public Optional<Workspace> load() throws IOException {
        Path settings = Path.of(System.getProperty("user.dir"), SETTINGS_FILE);
        // A missing settings file is not an error; AbstractToolCLI decides whether the command
        // needs a workspace.
        if (!fileSystem.exists(settings)) {
            return Optional.empty();
        }
        return Optional.of(new Workspace(fileSystem.readPropertiesFile(settings, StandardCharsets.UTF_8)));
    }
}
