package com.talmelix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the account and licence server (ERAS, under /ERAS/) and its report service (ALS),
 * answering from the JSON files of the data folder, each path's file being its path plus ".json":
 * - GET accounts/ID, licenses, licenses/ID, accounts/ID/grantedlicenses/LIC: the file, with the
 *   href of its path; 304 when If-None-Match is the client's hash (quoted MD5) of that answer.
 *   The account goes only to a handset (x-ceq-uhid) whose number was confirmed: else 403.
 * - GET accounts/ID/grantedlicenses: the account's granted licences (the files of that folder),
 *   paid ones left out: this server reports no paid licence.
 * - PUT accounts/ID: stores the account. PUT accounts/ID/grantedlicenses/LIC (a licence grant):
 *   always 403, nothing is granted. DELETE of a granted licence removes its file.
 * - GET api/ITEMID: api.json; 406 for an item id listed in the file critical-update; with
 *   x-ceq-requestverification 202 when the MDN has a code in verification/MDN, with
 *   x-ceq-confirmverification (Base64 "mdn:code") 200 when the code matches, and the handset's
 *   number is confirmed (handsets/UHID holds it); else 403.
 * - PUT pushtoken, PUT/DELETE neighborhoodblock: stored or removed per user (the Basic user);
 *   the block only for a user listed in the file neighborhoods, else 404.
 * - POST als/... and /Api/...: appended to the file of its path; 201.
 */
final class ErasStandIn {
    private static final Pattern PAID = Pattern.compile("\"paid\"\\s*:\\s*true");

    private final StandInServer server;

    ErasStandIn(StandInServer server) {
        this.server = server;
    }

    /** Answers a request of this server; false when it is not one. */
    boolean answer(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if (path.startsWith("/Api/") || path.startsWith("/ERAS/als/")) {
            if (!"POST".equals(method)) return false;
            final File log = new File(server.dataDir(), path);
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), (new String(body, "UTF-8") + "\n").getBytes("UTF-8"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            StandInServer.send(exchange, 201, "application/json", "{}".getBytes("UTF-8"));
            return true;
        }
        if (!path.startsWith("/ERAS/")) return false;
        final String href = path.substring("/ERAS/".length());
        final List<String> parts = Arrays.asList(href.split("/"));
        final String user = user(exchange);
        if (parts.get(0).equals("api") && parts.size() == 2 && "GET".equals(method)) {
            api(exchange, parts.get(1));
        } else if (parts.get(0).equals("accounts") && parts.size() == 2) {
            if ("PUT".equals(method)) {
                final String account = withHref(new String(body, "UTF-8"), href);
                server.put("ERAS/" + href + ".json", account);
                StandInServer.send(exchange, 200, "application/json", account.getBytes("UTF-8"));
            } else if (read(new File(server.dataDir(), "ERAS/handsets/" + header(exchange, "x-ceq-uhid"))) == null) {
                StandInServer.send(exchange, 403, "text/plain", "No number confirmed on this handset".getBytes("UTF-8"));
            } else {
                json(exchange, href, file(href));
            }
        } else if (parts.get(0).equals("accounts") && parts.size() == 3 && parts.get(2).equals("grantedlicenses")) {
            json(exchange, href, grantedLicenses(new File(server.dataDir(), "ERAS/" + href), href));
        } else if (parts.get(0).equals("accounts") && parts.size() == 4 && parts.get(2).equals("grantedlicenses")) {
            if ("PUT".equals(method)) {
                StandInServer.send(exchange, 403, "text/plain", "No licence is granted here".getBytes("UTF-8"));
            } else if ("DELETE".equals(method)) {
                StandInServer.send(exchange, file(href.split("&")[0]).delete() ? 200 : 404, "text/plain", new byte[0]);
            } else {
                json(exchange, href, file(href));
            }
        } else if (parts.get(0).equals("licenses")) {
            json(exchange, href, file(href));
        } else if (href.equals("pushtoken") || href.equals("neighborhoodblock")) {
            final File stored = file(href + "/" + user);
            final String neighbourhoods = read(new File(server.dataDir(), "ERAS/neighborhoods"));
            if (href.equals("neighborhoodblock") && (neighbourhoods == null
                    || !Arrays.asList(neighbourhoods.split("\n")).contains(user))) {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            } else if ("DELETE".equals(method)) {
                StandInServer.send(exchange, stored.delete() ? 200 : 404, "text/plain", new byte[0]);
            } else {
                server.put("ERAS/" + href + "/" + user + ".json", body);
                StandInServer.send(exchange, 200, "application/json", body);
            }
        } else {
            return false;
        }
        return true;
    }

    private File file(String href) {
        return new File(server.dataDir(), "ERAS/" + href + ".json");
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    private void api(HttpExchange exchange, String itemId) throws IOException {
        final boolean request = exchange.getRequestHeaders().containsKey("x-ceq-requestverification");
        final String confirm = header(exchange, "x-ceq-confirmverification");
        final String critical = read(new File(server.dataDir(), "ERAS/critical-update"));
        if (request || confirm != null) {
            final String mdn = header(exchange, "x-ceq-mdn");
            final String code = read(new File(server.dataDir(), "ERAS/verification/" + mdn));
            final boolean ok = code != null && (confirm == null
                    || new String(Base64.getMimeDecoder().decode(confirm), "UTF-8").equals(mdn + ":" + code.trim()));
            if (ok && confirm != null) server.put("ERAS/handsets/" + header(exchange, "x-ceq-uhid"), mdn);
            StandInServer.send(exchange, ok ? (confirm == null ? 202 : 200) : 403, "text/plain", new byte[0]);
        } else if (critical != null && Arrays.asList(critical.split("\n")).contains(itemId)) {
            StandInServer.send(exchange, 406, "text/plain", new byte[0]);
        } else {
            json(exchange, "api/" + itemId, new File(server.dataDir(), "ERAS/api.json"));
        }
    }

    /** The account's granted licences, none of them paid. */
    private static String grantedLicenses(File folder, String href) throws IOException {
        final StringBuilder list = new StringBuilder();
        final File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                final String licence = f.getName().endsWith(".json") ? read(f) : null;
                if (licence != null && !PAID.matcher(licence).find()) {
                    list.append(list.length() == 0 ? "" : ",").append(licence);
                }
            }
        }
        return "{\"href\":\"" + href + "\",\"grantedLicenses\":[" + list + "]}";
    }

    private static void json(HttpExchange exchange, String href, File file) throws IOException {
        final String content = read(file);
        if (content == null) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            json(exchange, href, content);
        }
    }

    private static void json(HttpExchange exchange, String href, String content) throws IOException {
        final String answer = withHref(content, href);
        if (hash(answer).equals(header(exchange, "If-None-Match"))) {
            StandInServer.send(exchange, 304, "application/json", new byte[0]);
        } else {
            StandInServer.send(exchange, 200, "application/json", answer.getBytes("UTF-8"));
        }
    }

    private static String withHref(String json, String href) {
        if (json.contains("\"href\"")) return json;
        final String rest = json.trim().substring(1).trim();
        return "{\"href\":\"" + href + "\"" + (rest.startsWith("}") ? "" : ",") + rest;
    }

    /** The client's hash of a resource: the quoted lower-case hex MD5. */
    private static String hash(String content) {
        try {
            final byte[] md5 = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            return "\"" + String.format("%032x", new BigInteger(1, md5)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The Basic user of the request ("anonymous" without one). */
    private static String user(HttpExchange exchange) throws IOException {
        final String auth = header(exchange, "Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return "anonymous";
        return new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8").split(":")[0];
    }
}
