/*
 * Checks the value rules of ClientPropertyServiceImpl and its choice of which keys it stores,
 * through the ClientPropertyService interface, with a fresh map for each test.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientPropertyServiceImplTest {
    private final ClientPropertyService service = new ClientPropertyServiceImpl();
    private final Map<String, String> props = new HashMap<>();

    private void assertRule(String key, String accepted, String rejected) {
        // Padding the accepted value with spaces checks that it is stored trimmed.
        assertTrue(service.addOptionsToPropertyMap(key, " " + accepted + " ", props));
        assertEquals(accepted, props.get(key));
        InvalidInputException e = assertThrows(InvalidInputException.class, () -> service.addOptionsToPropertyMap(key, rejected, props));
        // Carriage returns are stripped because the message ends in %n, the platform line
        // separator, which is \r\n on some systems.
        assertEquals(rejected + " is an invalid value for " + key + ".\n", e.getMessage().replace("\r", ""));
    }

    @Test
    void valuesFollowTheRulesOfTheirProperty() {
        assertRule("endpoint.redirection.port", "8080", "70000");
        assertRule("host.name", "abcd.com:443", "https://abcd.com");
        // Two spaces between scopes are accepted; admin is not a known scope.
        assertRule("scope", "adminMeta.read  adminMeta.write", "adminMeta.read admin");
        assertRule("registration.client.uri", "https://abcd.com/r/1", "abcd.com/r/1");
        assertRule("remote.protocol", "http", "ftp");
    }

    @Test
    void blankValuesAndUnaskedKeysAreNotAdded() {
        assertFalse(service.addOptionsToPropertyMap("client.id", "  ", props));
        assertFalse(service.addOptionsToPropertyMap(null, "x", props));
        // host.name was not asked for and is not optional, so nothing is stored and no validation
        // runs.
        assertFalse(service.addToPropertyMap("host.name", "a.com", Set.of("client.id"), props));
        assertTrue(service.addToPropertyMap("client.name", "n", Set.of("client.id"), props));
        // Only the optional client.name ended up in the map.
        assertEquals(Map.of("client.name", "n"), props);
    }
}
