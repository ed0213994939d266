package com.bm.xchange.toolkit.cli.util;

/**
 * Records one property with an unacceptable value, so several can be reported together.
 */
public class InvalidValueException extends Exception {
    private final String property;
    private final String invalidValue;

    public InvalidValueException(String property, String invalidValue) {
        super(property + "=" + invalidValue);
        this.property = property;
        this.invalidValue = invalidValue;
    }

    public String getProperty() {
        return property;
    }

    public String getInvalidValue() {
        return invalidValue;
    }

    public String formatPropertyValue() {
        return getMessage();
    }
}
