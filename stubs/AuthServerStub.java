/*
 * STAND-IN, not the real auth server: a small OAuth 2.0 dynamic client registration endpoint
 * (RFC 7591 register, RFC 7592 update) for trying and testing cpq-init-tool on this machine.
 * Clients are kept in memory; it listens on loopback only.
 *
 * Start: java -cp target/cpq-init-tool.jar stubs/AuthServerStub.java <port>   (0: any free port)
 * It prints the port it listens on as the first line.
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServerStub {
    static final String REGISTRATION_PATH = "/oauth2/register";
    private final Map<String, ObjectNode> clients = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(REGISTRATION_PATH, new AuthServerStub()::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals(REGISTRATION_PATH)) {
                ObjectNode client = (ObjectNode) mapper.readTree(exchange.getRequestBody());
                String id = UUID.randomUUID().toString();
                client.put("client_id", id)
                        .put("client_secret", UUID.randomUUID().toString())
                        .put("registration_access_token", UUID.randomUUID().toString())
                        .put("registration_client_uri", "http://" + exchange.getRequestHeaders().getFirst("Host")
                                + REGISTRATION_PATH + "/" + id);
                clients.put(id, client);
                send(exchange, 201, client);
            } else if (method.equals("PUT") && path.startsWith(REGISTRATION_PATH + "/")) {
                ObjectNode client = clients.get(path.substring(REGISTRATION_PATH.length() + 1));
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (client == null) {
                    // An unknown client id gets 404 here, whereas RFC 7592 has the server answer
                    // 401 for a client it does not have.
                    send(exchange, 404, error("invalid_client_id"));
                } else if (!("Bearer " + client.get("registration_access_token").asText()).equals(authorization)) {
                    send(exchange, 401, error("invalid_token"));
                } else {
                    // The new metadata replaces the old; the server keeps the credentials it issued.
                    ObjectNode updated = (ObjectNode) mapper.readTree(exchange.getRequestBody());
                    for (String field : new String[] {"client_id", "client_secret", "registration_access_token", "registration_client_uri"}) {
                        updated.set(field, client.get(field));
                    }
                    clients.put(client.get("client_id").asText(), updated);
                    send(exchange, 200, updated);
                }
            } else {
                // Reading (GET) or deleting (DELETE) a client, which RFC 7592 also defines, fall
                // through to 405 here.
                send(exchange, 405, error("invalid_request"));
            }
        }
    }

    private ObjectNode error(String code) {
        return mapper.createObjectNode().put("error", code);
    }

    private void send(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
