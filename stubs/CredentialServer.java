/*
 * Sign-in stand-in for the credential server (a sign-in service is not rebuilt here). It answers
 * the app's POST to /mobile?action=request&body=<login id>: for an id listed in the passcodes
 * file, fresh session credentials (AccessKeyId, SecretAccessKey and SessionToken inside an outer
 * element); for any other id, an answer without them. Either answer is XOR-coded with the id, the
 * protocol's own coding that ServerManager.decypherLoginCredential reverses.
 *
 * Run: java stubs/CredentialServer.java PORT PASSCODES_FILE
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

public class CredentialServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path passcodes = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile", exchange -> {
            String loginId = parameter(exchange.getRequestURI().getRawQuery(), "body");
            String answer = isListed(passcodes, loginId)
                    ? "<Credentials><AccessKeyId>" + token(20) + "</AccessKeyId><SecretAccessKey>" + token(40)
                      + "</SecretAccessKey><SessionToken>" + token(64) + "</SessionToken></Credentials>"
                    : "<Error><Code>AccessDenied</Code></Error>";
            byte[] body = xor(answer.getBytes(StandardCharsets.UTF_8), loginId.getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Credential stand-in on 127.0.0.1:" + port);
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static boolean isListed(Path passcodes, String loginId) throws IOException {
        return !loginId.isEmpty() && Files.readAllLines(passcodes).stream()
                .map(String::trim)
                .anyMatch(line -> !line.startsWith("#") && line.equals(loginId));
    }

    private static String token(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return token.toString();
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] coded = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            coded[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return coded;
    }
}
