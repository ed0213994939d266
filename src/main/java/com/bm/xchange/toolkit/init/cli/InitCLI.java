/*
 * Writes the local OAuth properties configuration in one of three modes, which runInternal picks
 * from the options: local init from a file argument or console prompts, registering a new client
 * with the remote auth server, or updating an existing one. Each mode gathers property values
 * through InitClient and turns them into a ClientBean or property map through ClientService. The
 * remote modes also build a RemoteConf through HttpParamManager. ClientService then writes the
 * OAuth file that BootstrapConf locates. Failures inside a mode surface as FatalCommandException,
 * and runInternal alone turns them into a user message, a mode-specific cancellation line and a
 * return code.
 */
package com.bm.xchange.toolkit.init.cli;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManager;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientService;
import com.bm.xchange.toolkit.cli.spi.AbstractToolCLI;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.init.InitClient;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public class InitCLI extends AbstractToolCLI {

    /**
     * Verbose-mode templates: %s receives the path argument before reading and the bare file name
     * after a successful read.
     */
    static final String SUCCESSFULLY_READ_FILE = "Successfully read: %s%n";
    static final String ATTEMPTING_TO_READ_FILE = "Attempting to read: %s%n";
    private final InitClient initClient;
    private final ClientService clientService;
    private final HttpParamManager httpParamManager;
    private final TokenManager tokenManager;
    /**
     * Keys whose values outputProperties prints as "<hidden>" instead of the real value; every
     * other key is shown verbatim.
     */
    private Set<String> SENSITIVE_PROPS = Set.of("client.secret",
        "registration.access.token");

    /**
     * The three loaders and the file system go to the base class; the four collaborators used by
     * this tool are checked at construction, so a missing one fails here with NullPointerException
     * rather than midway through a command.
     */
    public InitCLI(
        BootstrapConfLoader bootstrapConfLoader,
        WorkspaceLoader workspaceLoader,
        FileSystem fileSystem,
        HttpParamManager httpParamManager,
        InitClient initClient,
        ClientService clientService,
        TokenManager tokenManager
    ) {
        super(bootstrapConfLoader, workspaceLoader, fileSystem);
        this.initClient = Objects.requireNonNull(initClient);
        this.httpParamManager = Objects.requireNonNull(httpParamManager);
        this.clientService = Objects.requireNonNull(clientService);
        this.tokenManager = Objects.requireNonNull(tokenManager);
    }

    @Override
    public Set<String> getAliases() {
        // Any of these four names invokes the tool; Set.of throws IllegalArgumentException if two
        // of the constants were ever made equal.
        return Set.of(
            InitConstants.INIT_PRIMARY_ALIAS,
            InitConstants.INIT_SECONDARY_ALIAS,
            InitConstants.CLIENT_PRIMARY_ALIAS,
            InitConstants.CLIENT_SECONDARY_ALIAS
        );
    }

    @Override
    public Set<String> getValidOptionNames() {
        // Union of the base options, the HTTP options and this tool's own long and short forms,
        // built in a fresh HashSet so the inherited set is not changed and then returned
        // read-only; the verbose pair is literal and must stay in step with isVerbose.
        Set<String> validOptionNames = new HashSet<>(super.getValidOptionNames());
        validOptionNames.addAll(httpParamManager.getValidOptionNames());
        validOptionNames.add(InitConstants.PORT_OPTION);
        validOptionNames.add(InitConstants.PORT_OPTION_SHORT);
        validOptionNames.add(InitConstants.FORCE_OPTION);
        validOptionNames.add(InitConstants.FORCE_OPTION_SHORT);
        validOptionNames.add(InitConstants.REGISTER_OPTION);
        validOptionNames.add(InitConstants.REGISTER_OPTION_SHORT);
        validOptionNames.add(InitConstants.UPDATE_OPTION);
        validOptionNames.add(InitConstants.UPDATE_OPTION_SHORT);
        validOptionNames.add(InitConstants.NAME_OPTION);
        validOptionNames.add(InitConstants.NAME_OPTION_SHORT);
        validOptionNames.add(InitConstants.SCOPE_OPTION);
        validOptionNames.add(InitConstants.SCOPE_OPTION_SHORT);
        validOptionNames.add("--verbose");
        validOptionNames.add("-v");
        return Collections.unmodifiableSet(validOptionNames);
    }

    @Override
    public void printUsage(PrintWriter pw, String prefix) {
        // Each help line starts with prefix so the text can be nested under a wider listing; the
        // option names come from InitConstants so help matches what getValidOptionNames accepts.
        pw.printf("%sCPQ Init Tool%n",prefix);

        //prints aliases
        pw.printf("%s    Aliases: %s, %s, %s, %s%n", prefix, InitConstants.INIT_PRIMARY_ALIAS, InitConstants.INIT_SECONDARY_ALIAS, InitConstants.CLIENT_PRIMARY_ALIAS, InitConstants.CLIENT_SECONDARY_ALIAS);
        pw.printf("%s    Description: initializes the OAuth properties configuration file for OAuth flow.%n", prefix);
        pw.printf("%s    Usage:%n", prefix);

        //initClient properties using prompts.
        pw.printf("%s        %s %n", prefix, InitConstants.INIT_PRIMARY_ALIAS);
        pw.printf("%s                User will be prompted for all the details.%n", prefix);

        //initClient properties from file.
        pw.printf("%s        %s [<configFilePath>]%n", prefix, InitConstants.INIT_PRIMARY_ALIAS);
        pw.printf("%s                Configures property from given file.%n", prefix);
        pw.printf("%s                    Acceptable File format: This file is expected as a text file with following syntax.%n", prefix);
        pw.printf("%s                                 %s=<your_client_id>%n", prefix, "client.id");
        pw.printf("%s                                 %s=<your_client_secret>%n", prefix, "client.secret");
        pw.printf("%s                                 %s=<port>%n", prefix, "endpoint.redirection.port");
        pw.printf("%s                                 %s=<your_host_name>%n", prefix, "host.name");
        pw.printf("%s                                 %s=<scopes_seperated_by_whitespace>%n", prefix, "scope");
        pw.printf("%s                        NOTE: host_name should not include protocol. e.g. host_name=abcd.com.%n", prefix);
        pw.printf("%s                        NOTE: Each property  should be on a new line.%n", prefix);

        //initClient properties using prompts and override port and host name.
        pw.printf("%s        %s [-options... --port=<port> --host=<hostName> -f] %n", prefix, InitConstants.INIT_PRIMARY_ALIAS);
        pw.printf("%s                User will be prompted for Client details. Port and Host name will be used as per options.%n", prefix);

        //initClient properties from file and override port and host name.
        pw.printf("%s        %s [-options... --port=<port> --host=<hostName> -f] [<configFilePath>] %n",prefix, InitConstants.INIT_PRIMARY_ALIAS);
        pw.printf("%s                Configures property from given file but Port and Host name will be overridden as per options.%n", prefix);

        /** Overriding existing properties with property init file or prompt **/
        pw.printf("%s        %s [-f] %n", prefix, InitConstants.INIT_PRIMARY_ALIAS);
        pw.printf("%s                This option should be used when OAuth configuration is initialized already and properties need to be overriden.%n",prefix, InitConstants.INIT_PRIMARY_ALIAS);
        printHelpSyntax(pw, prefix + "        ", InitConstants.INIT_PRIMARY_ALIAS);
        pw.printf("%s    Arguments:%n", prefix);
        pw.printf("%s        <configFilePath>%n", prefix);
        pw.printf("%s            Path of file containing config properties for oauth flow Details. This file should be in acceptable format.%n",prefix);
        pw.printf("%s    Options:%n", prefix);
        printHelpOption(pw, prefix + "        ");
        pw.printf("%s        %s, %s%n", prefix, InitConstants.PORT_OPTION_SHORT, InitConstants.PORT_OPTION);
        pw.printf("%s            Only if port needs to be changed/overriden.%n", prefix);
        pw.printf("%s        %s, %s%n", prefix, "-h","--host");
        pw.printf("%s            Only if host name needs to be changed/overriden.%n",prefix);
        pw.printf("%s                NOTE: value should not include protocol. e.g. --host=abcd.com..%n",prefix);
        pw.printf("%s        %s, %s%n", prefix, InitConstants.FORCE_OPTION_SHORT, InitConstants.FORCE_OPTION);
        pw.printf("%s            Only if OAuth configuration exists and all properties need to be overriden.%n",prefix);
        pw.printf("%s        %s, %s%n",prefix,InitConstants.REGISTER_OPTION_SHORT,InitConstants.REGISTER_OPTION);
        pw.printf("%s            Will attempt to create a new client on the site specificied by %s or %s option.%n",prefix,"--host","-h");
        pw.printf("%s                Cannot be combined with %s.%n",prefix,InitConstants.UPDATE_OPTION);
        pw.printf("%s        %s, %s%n",prefix,InitConstants.UPDATE_OPTION_SHORT,InitConstants.UPDATE_OPTION);
        pw.printf("%s            Will attempt to update a prexisting client on the auth server.%n",prefix);
        pw.printf("%s                The OAuth configurations stored locally will be overridden with the new changes.%n",prefix);
        pw.printf("%s                Cannot be combined with %s.%n",prefix,InitConstants.REGISTER_OPTION);
        pw.printf("%s        %s, %s%n",prefix,InitConstants.NAME_OPTION_SHORT,InitConstants.NAME_OPTION);
        pw.printf("%s            Only if you wish to name your client.%n",prefix);
        pw.printf("%s        %s, %s%n",prefix,InitConstants.SCOPE_OPTION_SHORT,InitConstants.SCOPE_OPTION);
        pw.printf("%s            Only if you wish to be more selective with your scopes.%n",prefix);
        pw.printf("%s                Acceptable values: adminMeta.read, adminMeta.write%n",prefix);
    }

    @Override
    protected ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace) {
        // The verbose echo of the raw input happens before any validation, so it is shown even
        // when the command is then rejected.
        if(isVerbose(input)){
            outputValues(console,input);
        }

        // Only one positional argument, the config file path, is allowed; for example "init a.txt
        // b.txt" prints usage and returns without touching any file.
        if (input.getNumArguments() > 1) {
            return printUsageForError(console);
        }

        // Each flag counts in either its short or long form.
        boolean register = input.isOptionEnabled(InitConstants.REGISTER_OPTION_SHORT) || input.isOptionEnabled(InitConstants.REGISTER_OPTION);
        boolean update = input.isOptionEnabled(InitConstants.UPDATE_OPTION_SHORT) || input.isOptionEnabled(InitConstants.UPDATE_OPTION);
        // Starts as the local-init cancellation message and is switched before dispatching, so the
        // catch below prints the line matching the mode that failed.
        String actionTemplate = InitConstants.INITIALIZATION_CANCELLED;
        try {
            // Both flags together are rejected by returning directly rather than throwing, so no
            // cancellation line follows the MIXED_OPTIONS error.
            if (register && update) {
                console.error(InitConstants.MIXED_OPTIONS, InitConstants.REGISTER_OPTION, InitConstants.UPDATE_OPTION);
                return ReturnCode.USER_ERROR;
            } else if (register) {
                actionTemplate = InitConstants.REGISTRATION_CANCELLED;
                return register(console, input, bootstrapConf, workspace);
            } else if (update) {
                actionTemplate = InitConstants.UPDATE_CANCELLED;
                return update(console, input, bootstrapConf, workspace);
            } else {
                return localInit(console, input, bootstrapConf);
            }
        } catch (FatalCommandException e) {
            // Order of output: the exception's own message, then the cancellation line; the return
            // code is taken from the exception.
            e.printUserMessage(console);
            console.printf(actionTemplate);
            return e.getReturnCode();
        }
    }

    /**
     * Steps: refuse to overwrite an existing config without force, read values only from options,
     * build the client bean, build the remote settings, register remotely, then optionally clear
     * token stores and write the new properties.
     */
    private ReturnCode register(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace) throws FatalCommandException {
        checkOAuthConfig(input, bootstrapConf);

        Map<String, String> props = initClient.readPropertiesFromOptions(input);
        // Registration reads only options, so the host must have been passed as an option;
        // otherwise the command stops with USER_ERROR before any remote call.
        if(!props.containsKey("host.name")){
            throw new FatalCommandException(ReturnCode.USER_ERROR,InitConstants.MISSING_HOST);
        }
        ClientBean client = clientService.generateClient(props, false);

        RemoteConf remoteConf;
        try {
            remoteConf = httpParamManager.createRemoteConf(console, input, workspace, bootstrapConf);
        } catch (InvalidSettingValueException | InvalidInputException | IOException e) {
            // Settings problems of all three kinds become a USER_ERROR carrying the underlying
            // message, which ends the registration.
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Cannot process settings: %s%n", e.getMessage());
        }

        ClientBean newClient = clientService.registerNewClient(client, remoteConf);

        // Token stores are cleared before the new properties are written because
        // deleteExistingTokenStore reads the old oauth file to find the previous host and scope;
        // writing first would make it read the new values instead.
        if(isForceOverride(input)){
            clearTokenStores(bootstrapConf, remoteConf.getHost(), newClient.getScope());
        }
        clientService.writeOauthProperties(newClient, remoteConf.getHost(), bootstrapConf);
        console.printf(InitConstants.REGISTRATION_SUCCESSFUL);
        console.printf(InitConstants.CONFIGURATION_COMPLETED);
        return ReturnCode.NO_ERROR;
    }

    /**
     * Unlike register and localInit this does not call checkOAuthConfig, so it runs without the
     * force option. With no argument it reads the current oauth conf file, so the stored values
     * form the update request.
     */
    private ReturnCode update(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace) throws FatalCommandException {
        // ------- Input validations ---------------------------------------------------------------------------------
        String arg = input.getNumArguments() == 1 ? input.getArgument(0) : bootstrapConf.getConfFileLocation("oauth").toString();

        if(isVerbose(input)) {
            console.printf(ATTEMPTING_TO_READ_FILE, arg);
        }
        // The argument is checked and resolved to a Path by ClientService before any read is
        // attempted.
        Path path = clientService.validateAndGetUserFilePath(arg);

        // Keys already given as port, host or scope options are left out of the file read, so
        // those options take their place.
        Set<String> keys = getPropKeysToReadFromUser(input);
        Map<String, String> properties = initClient.readPropertiesFromFile(path, keys, input);

        if(isVerbose(input)){
            console.printf(SUCCESSFULLY_READ_FILE,path.getFileName().toString());
            outputProperties(console,properties);
        }

        // ------- Generate bean ---------------------------------------------------------------------------------
        ClientBean request = clientService.generateClient(properties,true);

        // ------- Generate remoteConf ---------------------------------------------------------------------------------
        RemoteConf remoteConf;
        try {
            remoteConf = httpParamManager.createRemoteConf(console, input, workspace, bootstrapConf);
        } catch (InvalidSettingValueException | InvalidInputException | IOException e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, "Cannot process settings: %s%n", e.getMessage());
        }

        // ------- Output to file ---------------------------------------------------------------------------------
        ClientBean updatedClient = clientService.updateClient(request,remoteConf);
        // The file is written from the bean the server returned, with the host from the remote
        // settings, so server-side changes replace the local values.
        clientService.writeOauthProperties(updatedClient, remoteConf.getHost(), bootstrapConf);
        console.printf(InitConstants.UPDATE_SUCCESSFUL);
        console.printf(InitConstants.CONFIGURATION_COMPLETED);
        return ReturnCode.NO_ERROR;
    }

    /**
     * Entries are sorted by key so the listing order is stable; each key is left-aligned in 30
     * columns, so "client.secret" prints padded, followed by "<hidden>".
     */
    private void outputProperties(SystemConsole console, Map<String, String> properties) {
        console.printf("Aggregated property vales:%n");
        properties.entrySet()
                .stream()
                .sorted((a,b) -> a.getKey().compareTo(b.getKey()))
                .forEach(e -> {
                    String value = SENSITIVE_PROPS.contains(e.getKey())?"<hidden>": e.getValue();
                    console.printf("%-30s %s%n",e.getKey(),value);
                });
    }

    /*
        ---------------------------------------------------------------------------------------------------------------
                                                      Utility methods
        ---------------------------------------------------------------------------------------------------------------
     */
    private void checkOAuthConfig(ProgramInput input, BootstrapConf bootstrapConf) throws FatalCommandException {
        // Throws USER_ERROR when a configuration exists and force is absent; an IOException while
        // checking becomes RESOURCE_ERROR. The message lambdas are only run later, when
        // runInternal calls printUserMessage with its console.
        try{
            if (isOauthAlreadyConfigured(bootstrapConf) && !isForceOverride(input)) {
                throw new FatalCommandException(ReturnCode.USER_ERROR, (console)->{
                    console.printf(InitConstants.CONFIGURATION_EXISTS_MESSAGE);
                    console.printf(InitConstants.CHECK_HELP);
                });
            }
        } catch (IOException ex) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console)->{
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }
    }

    /**
     * With one argument the values come from that file, otherwise from console prompts; either way
     * only the keys not supplied as options are gathered.
     */
    private ReturnCode localInit(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf) throws FatalCommandException {
        try {

            // Runs first so an existing configuration stops the command before the user is
            // prompted or a file is read.
            checkOAuthConfig(input, bootstrapConf);

            // -- Prepare properties from user input ---------------------------------------------------------------------------------
            Set<String> keys = getPropKeysToReadFromUser(input);
            Map<String, String> propertyMap;

            if (input.getNumArguments() == 1) {
                String arg = input.getArgument(0);
                if(isVerbose(input)) {
                    console.printf(ATTEMPTING_TO_READ_FILE, arg);
                }
                Path path = clientService.validateAndGetUserFilePath(arg);

                propertyMap = initClient.readPropertiesFromFile(path, keys, input);
                if(isVerbose(input)){
                    console.printf(SUCCESSFULLY_READ_FILE,path.getFileName().toString());
                }
            } else {
                if(isVerbose(input)){
                    console.printf("No file was provided. Prompting user instead%n");
                }
                propertyMap = initClient.readPropertiesFromUser(console, keys, input);
            }

            if(isVerbose(input)) {
               outputProperties(console,propertyMap);
            }

            // Writes the gathered map directly, with no remote call and no token-store clearing,
            // unlike register and update.
            clientService.writeOauthProperties(propertyMap,bootstrapConf);
            console.printf(InitConstants.INITIALIZATION_SUCCESSFUL);
            console.printf(InitConstants.CONFIGURATION_COMPLETED);
            return ReturnCode.NO_ERROR;
        } catch (FatalCommandException e) {
            // Rethrown unchanged so its own return code and message survive; without this clause
            // the catch below would wrap it as a PROGRAMMER_ERROR.
            throw e;
        } catch (Exception e) {
            // Any other exception is reported only by its simple class name, for example
            // "Unexpected error occurred:[NullPointerException].".
            throw new FatalCommandException(ReturnCode.PROGRAMMER_ERROR, InitConstants.UNEXPECTED_ERROR, e.getClass().getSimpleName());
        }
    }

    /**
     * Deletes the token store for the new host and scope, then the one named by the existing
     * config file, so both old and new stores are gone; an IOException from either becomes
     * RESOURCE_ERROR.
     */
    private void clearTokenStores(BootstrapConf bootStrapConf, String host, String scopes) throws FatalCommandException {
        try{
            tokenManager.deleteTokenStoreFile(bootStrapConf, host, scopes);
            deleteExistingTokenStore(bootStrapConf);
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console)->{
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }
    }

    /**
     * Does nothing when no oauth file exists yet; otherwise reads it as UTF-8 and deletes the
     * token store for the host and scope stored there.
     */
    private void deleteExistingTokenStore(BootstrapConf bootStrapConf) throws FatalCommandException {
        Path oauth = bootStrapConf.getConfFileLocation("oauth");
        try{
            if(fileSystem.exists(oauth)){
                Properties existingConf = fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8);
                String existingHost = existingConf.getProperty("host.name");
                String existingScope = existingConf.getProperty("scope");
                tokenManager.deleteTokenStoreFile(bootStrapConf, existingHost, existingScope);
            }
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, (console)->{
                console.printf("Access Denied.%n");
                console.printf("You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }
    }

    /**
     * True when force is given in either its long or short form.
     */
    private boolean isForceOverride(ProgramInput input) {
        return input.isOptionEnabled(InitConstants.FORCE_OPTION, InitConstants.FORCE_OPTION_SHORT);
    }

    /**
     * True for either "--verbose" or "-v", the same literals getValidOptionNames accepts.
     */
    private boolean isVerbose(ProgramInput input) {
        return input.isOptionEnabled("--verbose", "-v");
    }

    @Override
    protected boolean isOAuthConfigNeeded() {
        return false;
    }

    @Override
    protected boolean isWorkspaceRequired() {
        return false;
    }

    /**
     * LinkedHashSet keeps insertion order, so values are read or prompted in this order. For
     * example, "init --port=8080 -s adminMeta.read" yields client.id, client.secret,
     * registration.access.token, registration.client.uri and host.name, five keys, with port and
     * scope left to the options.
     */
    private Set<String> getPropKeysToReadFromUser(ProgramInput input) {
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(
                "client.id",
                "client.secret",
                "registration.access.token",
                "registration.client.uri"));

        // if port was not provided as an option then add it to the prompt fields
        if (!input.isOptionEnabled(InitConstants.PORT_OPTION) && !input.isOptionEnabled(InitConstants.PORT_OPTION_SHORT)) {
            // Port and scope each count as supplied when either their long or short form is
            // present.
            keys.add("endpoint.redirection.port");
        }
        if (!input.isOptionEnabled("--host") && !input.isOptionEnabled("-h")) {
            keys.add("host.name");
        }
        if (!input.isOptionEnabled(InitConstants.SCOPE_OPTION) && !input.isOptionEnabled(InitConstants.SCOPE_OPTION_SHORT)) {
            keys.add("scope");
        }
        return keys;
    }
}
