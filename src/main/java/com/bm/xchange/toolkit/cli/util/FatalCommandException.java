/*
 * Carries a ReturnCode together with the way to tell the user why a command ended;
 * printUserMessage replays that message on a console.
 */
package com.bm.xchange.toolkit.cli.util;

import com.bm.xchange.toolkit.cli.SystemConsole;

import java.util.function.Consumer;

/**
 * Ends a command with a return code and a message for the user.
 */
public class FatalCommandException extends Exception {
    private final ReturnCode returnCode;
    private final Consumer<SystemConsole> userMessage;

    /**
     * Leaves getMessage null; the consumer writes whatever the user should see.
     */
    public FatalCommandException(ReturnCode returnCode, Consumer<SystemConsole> userMessage) {
        this.returnCode = returnCode;
        this.userMessage = userMessage;
    }

    public FatalCommandException(ReturnCode returnCode, String format, Object... args) {
        // Formats eagerly: ("File not found: %s%n", "a.txt") gives "File not found: a.txt" and a
        // line break, which the consumer prints on the error stream.
        super(String.format(format, args));
        this.returnCode = returnCode;
        this.userMessage = console -> console.error("%s", getMessage());
    }

    public void printUserMessage(SystemConsole console) {
        userMessage.accept(console);
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
