/*
 * Converts between the flat OAuth property map and ClientBean, sends registration and update
 * requests to the auth server with the JDK HttpClient, and stores the OAuth properties file.
 * generateClient builds the bean from properties, registerNewClient or updateClient sends it and
 * parses the server's answer into a new bean, and writeOauthProperties turns that answer back into
 * properties with the host added. Failures are reported as FatalCommandException: USER_ERROR for a
 * bad file argument or a refused request, RESOURCE_ERROR for write, transport and parse problems.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Turns OAuth properties into client metadata and back, talks to the auth server's client
 * registration endpoint (RFC 7591, RFC 7592), and writes the OAuth properties file.
 */
public class ClientService {
    /**
     * Path of the registration endpoint under &lt;protocol&gt;://&lt;host&gt;.
     */
    public static final String REGISTRATION_PATH = "/oauth2/register";

    /**
     * OAuth property key to the JSON field of the client metadata.
     */
    private static final Map<String, String> JSON_FIELDS = Map.of("client.id", "client_id",
            "client.secret", "client_secret", "registration.access.token", "registration_access_token",
            "registration.client.uri", "registration_client_uri", "scope", "scope", "client.name", "client_name");
    /**
     * Values the server issues; generateClient copies them into the JSON only when updating.
     */
    private static final Set<String> CREDENTIALS = Set.of("client.id", "client.secret",
            "registration.access.token", "registration.client.uri");
    /**
     * Shared by all methods; convertValue and valueToTree go by the JsonProperty names of
     * ClientBean.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Accepts only an existing regular file; a directory, a missing path or a string that cannot
     * be parsed as a path all give USER_ERROR.
     */
    public Path validateAndGetUserFilePath(String arg) throws FatalCommandException {
        try {
            Path path = Path.of(arg);
            if (Files.isRegularFile(path)) {
                return path;
            }
        } catch (InvalidPathException e) {
            // reported below
        }
        throw new FatalCommandException(ReturnCode.USER_ERROR, "File not found: %s%n", arg);
    }

    /**
     * A new client carries no credentials; one for update carries those of the properties.
     */
    public ClientBean generateClient(Map<String, String> props, boolean forUpdate) {
        Map<String, Object> json = new HashMap<>();
        JSON_FIELDS.forEach((key, field) -> {
            // For example, with client.id and scope set and forUpdate false, only scope reaches
            // the JSON.
            if (props.containsKey(key) && (forUpdate || !CREDENTIALS.contains(key))) {
                json.put(field, props.get(key));
            }
        });
        if (props.containsKey("endpoint.redirection.port")) {
            json.put("redirect_uris", List.of("http://localhost:" + props.get("endpoint.redirection.port")));
        }
        return mapper.convertValue(json, ClientBean.class);
    }

    public ClientBean registerNewClient(ClientBean client, RemoteConf remoteConf) throws FatalCommandException {
        URI uri = URI.create(remoteConf.getProtocol() + "://" + remoteConf.getHost() + REGISTRATION_PATH);
        return send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(toJson(client))), uri);
    }

    /**
     * The registration access token goes in the Authorization header, not in the body.
     */
    public ClientBean updateClient(ClientBean client, RemoteConf remoteConf) throws FatalCommandException {
        ObjectNode body = mapper.valueToTree(client);
        // Removes both registration fields from the JSON body only; the bean still holds them for
        // the URI and header below.
        body.remove(List.of("registration_access_token", "registration_client_uri"));
        // The update goes to the URI the server returned at registration, not to
        // REGISTRATION_PATH, so the bean must carry registration_client_uri.
        URI uri = URI.create(client.getRegistrationClientUri());
        return send(HttpRequest.newBuilder(uri).PUT(HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Authorization", "Bearer " + client.getRegistrationAccessToken()), uri);
    }

    public void writeOauthProperties(ClientBean client, String host, BootstrapConf bootstrapConf) throws FatalCommandException {
        Map<String, Object> json = mapper.convertValue(client, new TypeReference<Map<String, Object>>() {});
        Map<String, String> props = new HashMap<>();
        JSON_FIELDS.forEach((key, field) -> {
            // NON_NULL on ClientBean leaves null fields out of the map, so only fields the server
            // returned become properties.
            if (json.get(field) != null) {
                props.put(key, json.get(field).toString());
            }
        });
        props.put("host.name", host);
        if (client.getRedirectUris() != null && !client.getRedirectUris().isEmpty()) {
            // The port is taken from the first redirect URI only.
            props.put("endpoint.redirection.port", String.valueOf(URI.create(client.getRedirectUris().get(0)).getPort()));
        }
        writeOauthProperties(props, bootstrapConf);
    }

    public void writeOauthProperties(Map<String, String> props, BootstrapConf bootstrapConf) throws FatalCommandException {
        Path oauth = bootstrapConf.getConfFileLocation("oauth");
        Properties properties = new Properties();
        properties.putAll(props);
        try {
            // Creates the conf folder on first use; the writer then replaces any existing file,
            // and Properties.store adds a date comment line after the header.
            Files.createDirectories(oauth.getParent());
            try (Writer writer = Files.newBufferedWriter(oauth, StandardCharsets.UTF_8)) {
                properties.store(writer, "OAuth properties");
            }
        } catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Cannot write %s: %s%n", oauth, e.getMessage());
        }
    }

    private String toJson(ClientBean client) {
        return mapper.valueToTree(client).toString();
    }

    private ClientBean send(HttpRequest.Builder request, URI uri) throws FatalCommandException {
        HttpResponse<String> response;
        try {
            // Both request kinds get the JSON headers here, so callers set only method, body and
            // authorization.
            response = httpClient.send(request.header("Content-Type", "application/json")
                    .header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Only the exception's class name is shown, for example ConnectException.
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Cannot reach the auth server at %s (%s).%n",
                    uri, e.getClass().getSimpleName());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // up the stack still see it.
            Thread.currentThread().interrupt();
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Interrupted while calling %s.%n", uri);
        }
        // Integer division keeps the first digit: 201 gives 2 and passes, 401 gives 4 and fails
        // with the server's body in the message.
        if (response.statusCode() / 100 != 2) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, "The auth server refused the request to %s: HTTP %d %s%n",
                    uri, response.statusCode(), response.body());
        }
        try {
            return mapper.readValue(response.body(), ClientBean.class);
        } catch (JsonProcessingException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "The auth server's answer from %s is not client metadata.%n", uri);
        }
    }
}
