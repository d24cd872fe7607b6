package com.talmelix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the caller-ID library's Firebase token services (ics_firebase_token_url and
 * ics_firebase_storedlist_token_url, under /token/ of StandInServer). The data file
 * token/<service>/<id> holds the user the id signs in as. GET answers {"firebaseToken",
 * "accountId"} for an item id; PUT (the account JSON) answers {"storedListsToken"} for an account
 * id. A token is header.payload.signature with the user in the payload's "uid", as the
 * firebase-auth stand-in of stubs/lib reads it. An unknown id is a 404.
 */
final class FirebaseTokenStandIn {
    private FirebaseTokenStandIn() {
    }

    /** Answers a request of these services; false when it is not one. */
    static boolean answer(HttpExchange exchange, File dataDir, String method, String path) throws IOException {
        if (!path.startsWith("/token/")) return false;
        final File file = new File(dataDir, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return true;
        }
        final String user = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        final String answer;
        if ("GET".equals(method)) {
            answer = "{\"firebaseToken\":\"" + token(user) + "\",\"accountId\":\"" + user + "\"}";
        } else if ("PUT".equals(method)) {
            answer = "{\"storedListsToken\":\"" + token(user) + "\"}";
        } else {
            StandInServer.send(exchange, 405, "text/plain", new byte[0]);
            return true;
        }
        StandInServer.send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String token(String uid) {
        final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"uid\":\"" + uid + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
