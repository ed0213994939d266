package com.bm.xchange.toolkit.workspace;

/**
 * A workspace setting holds a value that cannot be used.
 */
public class InvalidSettingValueException extends Exception {

    public InvalidSettingValueException(String setting, String value) {
        super(String.format("%s is an invalid value for the workspace setting %s.", value, setting));
    }
}
