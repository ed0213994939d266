package com.bm.xchange.toolkit.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * The start of a tool: runs its CLI over standard input, output and error, and exits with the
 * ordinal of the ReturnCode, so NO_ERROR is 0 and every other code is distinct and non-zero.
 */
public interface ToolMain {

    ToolCLI getCLI();

    default void runAsMain(String[] args) {
        SystemConsole console = new SystemConsole(new InputStreamReader(System.in),
                new OutputStreamWriter(System.out), new OutputStreamWriter(System.err));
        ReturnCode returnCode = getCLI().run(console, new ProgramInput(args));
        System.exit(returnCode.ordinal());
    }
}
