package com.bm.xchange.toolkit.cli.util;

/**
 * A value the user gave is not acceptable; the message is the user's text and ends in a line break.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
