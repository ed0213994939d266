/*
 * Resolves the auth server's protocol and host for a command and packs them into a RemoteConf.
 * Each candidate value passes through the ClientPropertyService checks by way of a throw-away map,
 * so it comes back trimmed, null when blank, or rejected when it breaks its key's rule. A bad
 * command-line value surfaces as InvalidInputException, a bad workspace value as
 * InvalidSettingValueException, and an unreadable OAuth file as IOException.
 */
package com.bm.xchange.toolkit.cli.remote.http;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyService;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The options that name the auth server, and the RemoteConf they give. The host comes from
 * --host/-h, else the workspace setting remote.host, else host.name of the OAuth properties file;
 * the protocol from --remote-protocol, else the workspace setting remote.protocol, else https.
 */
public class HttpParamManager {
    private final FileSystem fileSystem;
    private final ClientPropertyService propertyService;

    public HttpParamManager(FileSystem fileSystem, ClientPropertyService propertyService) {
        this.fileSystem = fileSystem;
        this.propertyService = propertyService;
    }

    public Set<String> getValidOptionNames() {
        return Set.of("--host", "-h", "--remote-protocol");
    }

    public RemoteConf createRemoteConf(SystemConsole console, ProgramInput input, Optional<Workspace> workspace,
            BootstrapConf bootstrapConf) throws InvalidSettingValueException, IOException {
        Map<String, String> options = input.getOptions();
        String host = optionOrSetting("host.name", options.getOrDefault("--host", options.get("-h")), workspace, "remote.host");
        Path oauth = bootstrapConf.getConfFileLocation("oauth");
        // The OAuth file is read only when neither option nor setting gave a host; a blank
        // host.name there leaves host null.
        if (host == null && fileSystem.exists(oauth)) {
            host = valid("host.name", fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8).getProperty("host.name"));
        }
        if (host == null) {
            throw new InvalidInputException("no host given: use --host or the workspace setting remote.host.");
        }
        String protocol = optionOrSetting("remote.protocol", options.get("--remote-protocol"), workspace, "remote.protocol");
        // Falls back to https only when neither --remote-protocol nor remote.protocol has a
        // non-blank value.
        return new RemoteConf(protocol == null ? "https" : protocol, host);
    }

    /**
     * The option's value when it is given, else the workspace setting's; null when neither is.
     */
    private String optionOrSetting(String propKey, String option, Optional<Workspace> workspace, String setting)
            throws InvalidSettingValueException {
        // A present option decides the result even with the empty value: valid then gives null and
        // the workspace is not consulted.
        if (option != null) {
            return valid(propKey, option);
        }
        String value = workspace.map(w -> w.getSetting(setting)).orElse(null);
        try {
            return valid(propKey, value);
        } catch (InvalidInputException e) {
            throw new InvalidSettingValueException(setting, value);
        }
    }

    /**
     * Returns the trimmed value, or null for a null or blank one, by letting
     * addOptionsToPropertyMap fill a fresh map.
     */
    private String valid(String propKey, String value) {
        Map<String, String> props = new HashMap<>();
        propertyService.addOptionsToPropertyMap(propKey, value, props);
        return props.get(propKey);
    }
}
