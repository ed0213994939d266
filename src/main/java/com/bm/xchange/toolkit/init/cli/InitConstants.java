/*
 * String constants for the tool's aliases, its long and short option pairs and the text it prints;
 * the private constructor keeps the class from being instantiated.
 */
package com.bm.xchange.toolkit.init.cli;

/**
 * Aliases, option names and console message templates used by InitCLI and InitClientImpl. Most
 * messages end in %n because they go to printf-style console calls and must supply their own
 * line break.
 */
public final class InitConstants {
    /** Constants for InitCLI **/
    public static final String INIT_PRIMARY_ALIAS = "cpq-init-tool";
    /**
     * A command can use any of the four alias values; InitCLI builds them with Set.of, which
     * throws if two are equal.
     */
    public static final String INIT_SECONDARY_ALIAS = "init";
    public static final String CLIENT_PRIMARY_ALIAS = "cpq-client-tool";
    public static final String CLIENT_SECONDARY_ALIAS = "client";

    /**
     * Each option has a long and short form, and InitCLI checks both; InitCLI also uses "-h" and
     * "-v" as literals, so no short form here may reuse those.
     */
    public static final String PORT_OPTION = "--port";
    public static final String PORT_OPTION_SHORT = "-p";
    public static final String FORCE_OPTION = "--force-update";
    public static final String FORCE_OPTION_SHORT = "-f";
    public static final String REGISTER_OPTION = "--register";
    public static final String REGISTER_OPTION_SHORT = "-r";
    public static final String UPDATE_OPTION = "--update";
    public static final String UPDATE_OPTION_SHORT = "-u";
    public static final String NAME_OPTION = "--name";
    public static final String NAME_OPTION_SHORT = "-n";
    public static final String SCOPE_OPTION = "--scope";
    public static final String SCOPE_OPTION_SHORT = "-s";

    /**
     * Has no %n, so the user's input is typed on the same line as the prompt.
     */
    public static final String PROMPT_FOR_PROPERTY = "Enter value for %s: ";
    public static final String UNACCEPTABLE_FILE_FORMAT = "Given configuration file is not in the expected format. Please check init tool help.%n";
    public static final String UNACCEPTABLE_FORMAT = "Unacceptable Format.";
    public static final String MISSING_PROPERTY_ERROR = "Configuration is missing following properties: %s%n";
    public static final String MISSING_PROPERTIES = "Missing Properties. ";
    public static final String MISSING_HOST = "Missing host.%n";
    public static final String INVALID_INPUT = "Invalid Input.%n";
    public static final String INVALID_VALUES_MULTIPLE = "Following properties in config file have invalid values: %s%n";
    public static final String RUN_AGAIN_CONSOLE = "Please run the init tool again with valid inputs.%n";
    public static final String RUN_AGAIN_FILE = "Please update your file with valid values and run the init tool again.%n";
    /**
     * The %s receives the simple class name of an unexpected exception caught in localInit.
     */
    public static final String UNEXPECTED_ERROR = "Unexpected error occurred:[%s].%n";
    public static final String CHECK_HELP = "Please check init tool help for more details.%n";
    /**
     * Filled with the long register and update option names when both are given.
     */
    public static final String MIXED_OPTIONS = "%s and %s cannot be used in the same execution.%n";
    public static final String CONFIGURATION_EXISTS_MESSAGE = "OAuth Properties are already initialized. Please use force option [-f] to override.%n";
    public static final String INITIALIZATION_SUCCESSFUL = "Initialization Successful.%n";
    public static final String REGISTRATION_SUCCESSFUL = "Registration Successful.%n";
    public static final String UPDATE_SUCCESSFUL = "Update Successful.%n";
    public static final String CONFIGURATION_COMPLETED = "OAuth Properties configured successfully. This tool is now ready to use.%n";
    /**
     * InitCLI prints one of these three after a FatalCommandException, chosen by which mode was
     * running.
     */
    public static final String INITIALIZATION_CANCELLED = "Initialization cancelled.%n";
    public static final String REGISTRATION_CANCELLED = "Registration cancelled.%n";
    public static final String UPDATE_CANCELLED = "Update cancelled.%n";

    /**
     * Private, so the class cannot be instantiated.
     */
    private InitConstants(){}
}
