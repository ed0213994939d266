/*
 * Drives the init command end to end through InitClasses.initCLI and then reads back the
 * oauth.properties it writes. Each run gets a scripted console and argument list, and the test
 * checks the return code and the printed text. A separate JVM running AuthServerStub is started
 * once for the whole class, and the register and update tests call it over HTTP. Before each test,
 * user.home and user.dir point at a fresh temporary folder, and the tests expect the configuration
 * under .cpq-toolkit/conf inside it.
 */
package com.bm.xchange.toolkit.init.cli;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.init.InitClasses;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs InitCLI as the program joins it (InitClasses), with a temporary conf folder, against the
 * auth-server stand-in of stubs/ started as the README says.
 */
class InitCLITest {
    /**
     * A complete input file with the same seven properties the prompt test answers, so loading it
     * alone passes the missing-property check. Its secret and token values are what the verbose
     * test looks for to prove they are hidden.
     */
    private static final String FILE = "client.id=abc\nclient.secret=s3cret\nregistration.access.token=tok\n"
            + "registration.client.uri=https://auth.example.com/r/abc\nhost.name=auth.example.com\n"
            + "endpoint.redirection.port=8181\nscope=adminMeta.read\n";
    /**
     * Shared by all tests and never restarted, so clients registered in one test stay in the
     * stub's memory for the next.
     */
    private static Process stub;
    /**
     * In the host:port form that --host takes and that host.name is expected to hold, e.g.
     * localhost:43567.
     */
    private static String stubHost;
    /**
     * A non-static field, so JUnit creates a new folder for every test and no oauth.properties
     * carries over.
     */
    @TempDir
    Path home;
    private Path conf;
    /**
     * Overwritten by every run, so each assertion on it checks only the most recent call.
     */
    private String output;

    @BeforeAll
    static void startStub() throws IOException {
        // The stub source imports Jackson databind, which needs core and annotations too, so the
        // jar of each is located and joined with the platform path separator.
        String classPath = Stream.of(ObjectMapper.class, JsonParser.class, JsonProperty.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath())
                .collect(Collectors.joining(File.pathSeparator));
        // Port argument 0 lets the OS choose a free port; the source path is resolved against the
        // working directory of this JVM, because this runs before any test changes user.dir.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
                "stubs/AuthServerStub.java", "0").redirectErrorStream(true).start();
        // The stub prints its port only after server.start, so this blocking readLine also waits
        // until it is listening.
        stubHost = "localhost:" + new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @BeforeEach
    void useTemporaryFolders() {
        System.setProperty("user.home", home.toString());
        // user.dir is the same folder, so the workspace.properties written in
        // inputErrorsEndAsUserErrors is found whether the tool looks in the home or the working
        // directory.
        System.setProperty("user.dir", home.toString());
        conf = home.resolve(".cpq-toolkit/conf");
    }

    private ReturnCode run(String stdin, String... args) {
        StringWriter out = new StringWriter();
        // One writer serves as both output and error stream, so output holds both interleaved; an
        // empty stdin string means any prompt reads end of input.
        ReturnCode returnCode = InitClasses.initCLI.run(new SystemConsole(new StringReader(stdin), out, out), new ProgramInput(args));
        output = out.toString();
        return returnCode;
    }

    private String file(String content) throws IOException {
        // Always the same name, so each call replaces the previous file; the returned path is
        // passed as the positional argument.
        return Files.writeString(home.resolve("in.properties"), content).toString();
    }

    private String file(Properties properties) throws IOException {
        StringWriter content = new StringWriter();
        // store escapes characters such as ':' in values and adds a comment line, which the reader
        // undoes.
        properties.store(content, null);
        return file(content.toString());
    }

    private Properties oauth() throws IOException {
        // Read anew on every call, so it reflects whatever the last run wrote.
        return InitClasses.fileSystem.readPropertiesFile(conf.resolve("oauth.properties"), StandardCharsets.UTF_8);
    }

    @Test
    void helpPrintsUsage() {
        assertEquals(ReturnCode.NO_ERROR, run("", "--help"));
        assertTrue(output.contains("CPQ Init Tool") && output.contains("--help"));
    }

    @Test
    void initFromFileWithOptionsOverridingIt() throws IOException {
        // The file's 8181, host and scope are replaced by the options, and client.name, absent
        // from the file, comes only from -n.
        assertEquals(ReturnCode.NO_ERROR, run("", "--port=9000", "-h=other.com:444", "-s=adminMeta.write", "-n=mine", file(FILE)));
        assertTrue(output.contains("Initialization Successful."));
        Properties oauth = oauth();
        assertEquals("abc", oauth.getProperty("client.id"));
        assertEquals("9000", oauth.getProperty("endpoint.redirection.port"));
        assertEquals("other.com:444", oauth.getProperty("host.name"));
        assertEquals("adminMeta.write", oauth.getProperty("scope"));
        assertEquals("mine", oauth.getProperty("client.name"));
    }

    @Test
    void initByPromptsReadsEachAnswer() throws IOException {
        // With no arguments every value is prompted for in this order: client id, secret, token,
        // registration URI, port, host, scope.
        assertEquals(ReturnCode.NO_ERROR, run("id\nsecret\ntok\nhttp://a.com/r/id\n8181\na.com\nadminMeta.read\n"));
        assertEquals("id", oauth().getProperty("client.id"));
        assertEquals("a.com", oauth().getProperty("host.name"));

        // -f is needed because the first run already wrote a configuration; the blank secret and
        // the answers that run out after three lines leave three properties missing, while port
        // and scope are not reported.
        assertEquals(ReturnCode.USER_ERROR, run("id\n\ntok\n", "-f"));
        assertTrue(output.contains("Missing Properties. Configuration is missing following properties: Client Secret, Host Name, Registration Client Uri"));
        assertEquals(ReturnCode.USER_ERROR, run("id\nsecret\ntok\nhttp://a.com/r/id\n80x\n", "-f"));
        assertTrue(output.contains("Invalid Input.") && output.contains("80x is an invalid value for endpoint.redirection.port."));
        // The failed run with the empty secret answer did not overwrite the value written by the
        // first run.
        assertEquals("secret", oauth().getProperty("client.secret"));
    }

    @Test
    void existingConfigurationIsReplacedOnlyWithForce() throws IOException {
        String file = file(FILE);
        assertEquals(ReturnCode.NO_ERROR, run("", file));
        // Without --force-update, a second init fails even though only the port differs.
        assertEquals(ReturnCode.USER_ERROR, run("", "--port=1", file));
        assertTrue(output.contains("OAuth Properties are already initialized"));
        assertEquals(ReturnCode.NO_ERROR, run("", "--port=1", "--force-update", file));
        assertEquals("1", oauth().getProperty("endpoint.redirection.port"));
    }

    @Test
    void verboseShowsInputAndHidesSecrets() throws IOException {
        assertEquals(ReturnCode.NO_ERROR, run("", "-v", file(FILE)));
        assertTrue(output.contains("Input values:") && output.contains("client.secret                  <hidden>"));
        // The check is for "=tok" rather than "tok" because the key registration.access.token
        // itself contains "tok".
        assertFalse(output.contains("s3cret") || output.contains("=tok"));
    }

    @Test
    void inputErrorsEndAsUserErrors() throws IOException {
        // Two positional arguments and an unknown option both end in the usage text.
        assertEquals(ReturnCode.USER_ERROR, run("", "a", "b"));
        assertTrue(output.contains("CPQ Init Tool"));
        assertEquals(ReturnCode.USER_ERROR, run("", "--bogus"));
        assertTrue(output.contains("CPQ Init Tool"));
        assertEquals(ReturnCode.USER_ERROR, run("", home.resolve("none").toString()));
        assertTrue(output.contains("File not found"));
        // Invalid values are reported, listed in brackets as key=value, even though the file also
        // lacks most properties.
        assertEquals(ReturnCode.USER_ERROR, run("", file("client.id=abc\nendpoint.redirection.port=x\nscope=all\n")));
        assertTrue(output.contains("invalid values: [") && output.contains("scope=all"));
        assertEquals(ReturnCode.USER_ERROR, run("", file("client.id=abc\n")));
        assertTrue(output.contains("Missing Properties."));
        assertEquals(ReturnCode.USER_ERROR, run("", "-r", "-u"));
        assertTrue(output.contains("--register and --update cannot be used in the same execution."));
        assertEquals(ReturnCode.USER_ERROR, run("", "-r", "--port=8181"));
        assertTrue(output.contains("Missing host."));
        // USER_ERROR rather than RESOURCE_ERROR shows the bad protocol stops the run before
        // localhost:1 is contacted.
        Files.writeString(home.resolve("workspace.properties"), "remote.protocol=gopher\n");
        assertEquals(ReturnCode.USER_ERROR, run("", "-r", "--host=localhost:1"));
        assertTrue(output.contains("Cannot process settings: gopher is an invalid value"));
    }

    private ReturnCode register(String... more) {
        // http is given because the stub serves plain HTTP; these four arguments come before any
        // extra ones.
        String[] args = Stream.concat(Stream.of("--register", "--host=" + stubHost, "--remote-protocol=http", "--port=8181"),
                Stream.of(more)).toArray(String[]::new);
        return run("", args);
    }

    @Test
    void registerWritesTheNewClientAndForceClearsTokenStores() throws IOException {
        assertEquals(ReturnCode.NO_ERROR, register("--scope=adminMeta.read", "--name=x"));
        assertTrue(output.contains("Registration Successful."));
        String clientId = oauth().getProperty("client.id");
        assertEquals(stubHost, oauth().getProperty("host.name"));
        assertEquals("x", oauth().getProperty("client.name"));

        // oauth.properties now exists, so registering again without -f is refused.
        assertEquals(ReturnCode.USER_ERROR, register());
        assertTrue(output.contains("already initialized"));

        // Token store names replace ':' in the host with '_', e.g.
        // token_localhost_43567_adminMeta.read.properties; forced registration must remove stores
        // for both the old and the new scope.
        String host = stubHost.replace(':', '_');
        Path oldStore = Files.createFile(conf.resolve("token_" + host + "_adminMeta.read.properties"));
        Path newStore = Files.createFile(conf.resolve("token_" + host + "_adminMeta.write.properties"));
        assertEquals(ReturnCode.NO_ERROR, register("-f", "--scope=adminMeta.write"));
        assertFalse(Files.exists(oldStore) || Files.exists(newStore));
        // The stub issues a random UUID for each registration, so a new client id shows a new
        // registration took place.
        assertNotEquals(clientId, oauth().getProperty("client.id"));
    }

    @Test
    void updateChangesTheRegisteredClient() throws IOException {
        assertEquals(ReturnCode.NO_ERROR, register("--scope=adminMeta.read"));
        Properties registered = oauth();
        // With no file, --update uses the stored registration; the space-separated value holds two
        // scopes.
        assertEquals(ReturnCode.NO_ERROR, run("", "--update", "--name=renamed", "--scope=adminMeta.read adminMeta.write"));
        assertTrue(output.contains("Update Successful."));
        assertEquals("renamed", oauth().getProperty("client.name"));
        assertEquals("adminMeta.read adminMeta.write", oauth().getProperty("scope"));
        // The stub copies the issued credentials into the updated client, so the id survives the
        // update.
        assertEquals(registered.getProperty("client.id"), oauth().getProperty("client.id"));

        registered.setProperty("registration.access.token", "wrong");
        // The stub compares the Bearer token with the one it issued and answers 401 when they
        // differ.
        assertEquals(ReturnCode.USER_ERROR, run("", "-u", file(registered)));
        assertTrue(output.contains("HTTP 401") && output.contains("Update cancelled."));

        int closedPort;
        // The socket is closed again at once, so connecting to this port is refused and the run
        // ends as a resource error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        registered.setProperty("registration.client.uri", "http://localhost:" + closedPort + "/oauth2/register/x");
        assertEquals(ReturnCode.RESOURCE_ERROR, run("", "-u", file(registered)));
        assertTrue(output.contains("Cannot reach the auth server") && output.contains("Update cancelled."));
    }
}
