/*
 * Validates OAuth property values by key and stores the trimmed ones: both public methods first
 * decide whether the key may be stored, then share put, which drops blanks, applies the key's rule
 * in isValid and throws InvalidInputException with the user's message on a breach.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class ClientPropertyServiceImpl implements ClientPropertyService {
    /**
     * The only scope tokens isValid accepts.
     */
    private static final Set<String> SCOPES = Set.of("adminMeta.read", "adminMeta.write");

    /**
     * Taken from a file whenever present, although no prompt asks for them.
     */
    private static final Set<String> OPTIONAL_KEYS = Set.of("client.name", "remote.protocol");

    @Override
    public boolean addOptionsToPropertyMap(String propKey, String value, Map<String, String> props) {
        return propKey != null && put(propKey, value, props);
    }

    @Override
    public boolean addToPropertyMap(String key, String value, Set<String> keysToReadFromUser, Map<String, String> props) {
        // A key is stored when it was asked of the user or is one of OPTIONAL_KEYS; any other key
        // returns false without validation.
        return (keysToReadFromUser.contains(key) || OPTIONAL_KEYS.contains(key)) && put(key, value, props);
    }

    /**
     * A blank value is not put into the map.
     */
    private boolean put(String key, String value, Map<String, String> props) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String trimmed = value.trim();
        if (!isValid(key, trimmed)) {
            throw new InvalidInputException(String.format("%s is an invalid value for %s.%n", trimmed, key));
        }
        props.put(key, trimmed);
        return true;
    }

    private boolean isValid(String key, String value) {
        switch (key) {
            case "endpoint.redirection.port":
                // The five-digit limit keeps parseInt within int range; 70000 has five digits but
                // exceeds 65535.
                return value.matches("\\d{1,5}") && Integer.parseInt(value) <= 65535;
            case "host.name":
                // No protocol, a :port may follow.
                return value.matches("[A-Za-z0-9][A-Za-z0-9.-]*(:\\d{1,5})?");
            case "scope":
                // Tokens are split on any run of whitespace and each must be in SCOPES, so
                // "adminMeta.read admin" fails.
                return Arrays.stream(value.split("\\s+")).allMatch(SCOPES::contains);
            case "registration.client.uri":
                return isHttpUri(value);
            case "remote.protocol":
                return value.equals("http") || value.equals("https");
            default:
                // Keys without a rule accept any non-blank value.
                return true;
        }
    }

    private boolean isHttpUri(String value) {
        try {
            URI uri = new URI(value);
            // new URI accepts relative references such as abcd.com/r/1, hence the absolute and
            // host checks; the regex limits the scheme to lowercase http or https.
            return uri.isAbsolute() && uri.getHost() != null && value.matches("https?://.*");
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
