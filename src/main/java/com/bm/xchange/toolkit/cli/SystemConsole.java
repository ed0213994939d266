package com.bm.xchange.toolkit.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * The user's console: formatted output, error output and line input. Input is read line by line,
 * so a pipe works as well as a terminal; readLine returns null at the end of the input.
 */
public class SystemConsole {
    private final BufferedReader in;
    private final PrintWriter out;
    private final PrintWriter err;

    public SystemConsole(Reader in, Writer out, Writer err) {
        this.in = new BufferedReader(in);
        this.out = new PrintWriter(out, true);
        this.err = new PrintWriter(err, true);
    }

    public void printf(String format, Object... args) {
        out.printf(format, args);
    }

    public void error(String format, Object... args) {
        err.printf(format, args);
    }

    public String readLine(String format, Object... args) {
        printf(format, args);
        try {
            return in.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PrintWriter writer() {
        return out;
    }
}
