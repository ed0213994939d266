package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;

import java.io.PrintWriter;
import java.util.Set;

/**
 * A command of the toolkit: its names, the options it accepts, its help text and its run.
 */
public interface ToolCLI {

    Set<String> getAliases();

    Set<String> getValidOptionNames();

    void printUsage(PrintWriter pw, String prefix);

    ReturnCode run(SystemConsole console, ProgramInput input);
}
