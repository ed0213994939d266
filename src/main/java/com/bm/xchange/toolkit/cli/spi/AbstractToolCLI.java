/*
 * Gives every command one run sequence: option check, help, loading of the bootstrap configuration
 * and the workspace, the workspace and OAuth preconditions the subclass asks for, and only then
 * runInternal. Subclasses supply aliases, usage text and the three abstract hooks, and inherit
 * helpers for printing help and input. An IOException while loading becomes RESOURCE_ERROR;
 * otherwise runInternal's code is returned.
 */
package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * Runs a command: rejects options it does not list, answers the help option, loads the bootstrap
 * configuration and the optional workspace, then hands over to runInternal.
 */
public abstract class AbstractToolCLI implements ToolCLI {
    static final String HELP_OPTION = "--help";
    private final BootstrapConfLoader bootstrapConfLoader;
    private final WorkspaceLoader workspaceLoader;
    protected final FileSystem fileSystem;

    protected AbstractToolCLI(BootstrapConfLoader bootstrapConfLoader, WorkspaceLoader workspaceLoader, FileSystem fileSystem) {
        this.bootstrapConfLoader = bootstrapConfLoader;
        this.workspaceLoader = workspaceLoader;
        this.fileSystem = fileSystem;
    }

    @Override
    public Set<String> getValidOptionNames() {
        return Set.of(HELP_OPTION);
    }

    @Override
    public ReturnCode run(SystemConsole console, ProgramInput input) {
        // Runs before the help check, so --help with an unknown option still prints usage to the
        // error stream.
        if (!getValidOptionNames().containsAll(input.getOptions().keySet())) {
            return printUsageForError(console);
        }
        if (input.isOptionEnabled(HELP_OPTION)) {
            // Help is answered before any configuration is read, so it works with no conf folder
            // or workspace.
            printUsage(console.writer(), "");
            console.writer().flush();
            return ReturnCode.NO_ERROR;
        }
        try {
            BootstrapConf bootstrapConf = bootstrapConfLoader.load();
            Optional<Workspace> workspace = workspaceLoader.load();
            if (isWorkspaceRequired() && workspace.isEmpty()) {
                console.error("No workspace found: %s is missing.%n", WorkspaceLoader.SETTINGS_FILE);
                return ReturnCode.USER_ERROR;
            }
            // With the OAuth file missing or empty, commands that need it stop here.
            if (isOAuthConfigNeeded() && !isOauthAlreadyConfigured(bootstrapConf)) {
                console.error("OAuth configuration is not initialized. Please run the init tool first.%n");
                return ReturnCode.USER_ERROR;
            }
            return runInternal(console, input, bootstrapConf, workspace);
        } catch (IOException e) {
            console.error("Cannot read the configuration: %s%n", e.getMessage());
            return ReturnCode.RESOURCE_ERROR;
        }
    }

    /**
     * Formats --help as a synopsis entry after the command alias; printHelpOption formats it as a
     * plain options-list entry with a shallower indent.
     */
    protected void printHelpSyntax(PrintWriter pw, String prefix, String alias) {
        pw.printf("%s%s %s%n", prefix, alias, HELP_OPTION);
        pw.printf("%s        Prints this help.%n", prefix);
    }

    protected void printHelpOption(PrintWriter pw, String prefix) {
        pw.printf("%s%s%n", prefix, HELP_OPTION);
        pw.printf("%s    Prints this help.%n", prefix);
    }

    protected ReturnCode printUsageForError(SystemConsole console) {
        // Renders the usage into a string first so it can go to the error stream, since printUsage
        // writes to a PrintWriter.
        StringWriter usage = new StringWriter();
        printUsage(new PrintWriter(usage), "");
        console.error("%s", usage);
        return ReturnCode.USER_ERROR;
    }

    protected void outputValues(SystemConsole console, ProgramInput input) {
        console.printf("Input values:%n");
        // Options print in command-line order; arguments are numbered from 0.
        input.getOptions().forEach((name, value) -> console.printf("    %s=%s%n", name, value));
        for (int i = 0; i < input.getNumArguments(); i++) {
            console.printf("    argument %d: %s%n", i, input.getArgument(i));
        }
    }

    /**
     * True when the OAuth properties file exists and holds at least one property.
     */
    protected boolean isOauthAlreadyConfigured(BootstrapConf bootstrapConf) throws IOException {
        Path oauth = bootstrapConf.getConfFileLocation("oauth");
        // Reading the file as well as checking that it exists makes an empty file count as not
        // configured.
        return fileSystem.exists(oauth) && !fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8).isEmpty();
    }

    /**
     * Called only after all checks in run have passed; the workspace is empty when none was found
     * and isWorkspaceRequired is false.
     */
    protected abstract ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace);

    protected abstract boolean isOAuthConfigNeeded();

    protected abstract boolean isWorkspaceRequired();
}
