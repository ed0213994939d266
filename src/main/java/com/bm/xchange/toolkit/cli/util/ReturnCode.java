package com.bm.xchange.toolkit.cli.util;

/**
 * Outcome of a command; the ordinal is the process exit status.
 */
public enum ReturnCode {
    NO_ERROR,
    USER_ERROR,
    RESOURCE_ERROR,
    PROGRAMMER_ERROR
}
