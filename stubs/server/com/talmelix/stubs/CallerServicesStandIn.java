package com.talmelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the caller-ID library's servers: the caller-name service (ics_name_service_url,
 * "/name"), the spam-reputation ("identify") service (ics_identify_service_url, "/identify") and
 * the branded callers' logos ("/logos"). They answer from the data file caller-services/numbers.json
 * in the server's data folder: a JSON object of number to what the services know of it, in the
 * services' own field names (cnam15 or givenName/surName; reputation -1..-4 for spam, category,
 * linetype, carrier; branded true with displayName, logoUrl, tagLine and the other business fields).
 * Logos are the files of the data folder's logos/.
 */
final class CallerServicesStandIn {
    static final String NUMBERS = "caller-services/numbers.json";
    private static final String[] REPUTATION_FIELDS = {"reputation", "category", "linetype", "carrier"};

    private final File dataDir;
    private final List<StandInServer.Request> requests;

    private CallerServicesStandIn(File dataDir, List<StandInServer.Request> requests) {
        this.dataDir = dataDir;
        this.requests = requests;
    }

    static void install(HttpsServer server, File dataDir, List<StandInServer.Request> requests) {
        final CallerServicesStandIn s = new CallerServicesStandIn(dataDir, requests);
        server.createContext("/name", s::handle);
        server.createContext("/identify", s::handle);
        server.createContext("/logos", s::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = StandInServer.readAll(exchange.getRequestBody());
        requests.add(new StandInServer.Request(exchange.getRequestMethod(), path,
                exchange.getRequestURI().getQuery(), exchange.getRequestHeaders(), body));
        try {
            if (path.startsWith("/logos/")) {
                final File logo = new File(dataDir, path.substring(1));
                if (logo.isFile()) StandInServer.send(exchange, 200, "image/png", Files.readAllBytes(logo.toPath()));
                else StandInServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            final boolean name = path.startsWith("/name/");
            final String api = path.substring(path.indexOf('/', 1));
            final JSONObject answer;
            if (api.startsWith("/lookup/")) {
                answer = lookup(api.substring(8), name, true);
            } else if (api.startsWith("/reputation/") && !name) {
                answer = lookup(api.substring(12), false, false);
            } else if (api.equals("/batch") && name) {
                final JSONArray list = new JSONObject(new String(body, "UTF-8")).getJSONArray("lookupList");
                final JSONArray responses = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    final JSONObject r = lookup(list.getString(i), true, true);
                    if (r.has("refTelNo")) responses.put(r);
                }
                answer = new JSONObject().put("responseList", responses);
            } else if (api.equals("/combined-batch") && name || api.equals("/batch")) {
                answer = splitByReputation(new JSONObject(new String(body, "UTF-8")), name);
            } else {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            StandInServer.send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** What the service knows of one number; the reputation-only answer leaves out names and business data. */
    private JSONObject lookup(String number, boolean name, boolean full) throws IOException, JSONException {
        final JSONObject known = numbers().optJSONObject(number);
        final String status = name ? "cnamStatus" : "nidbStatus";
        if (known == null) return new JSONObject().put(status, "not_found");
        final JSONObject answer = new JSONObject().put("refTelNo", number).put(status, "success");
        if (name) answer.put("status", "success");
        for (Iterator<String> keys = known.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            if (full || isReputationField(key)) answer.put(key, known.get(key));
        }
        if (known.has("reputation")) answer.put("nidbStatus", "success");
        return answer;
    }

    /** The batch lookups of the call log: spam numbers and identified numbers, each list cut to its maximum. */
    private JSONObject splitByReputation(JSONObject request, boolean name) throws IOException, JSONException {
        final JSONArray list = request.getJSONArray("lookupList");
        final int maxNegative = request.optInt("maxNegativeResponses", Integer.MAX_VALUE);
        final int maxPositive = request.optInt("maxPositiveResponses", Integer.MAX_VALUE);
        final JSONArray negative = new JSONArray();
        final JSONArray positive = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            final JSONObject r = lookup(list.getString(i), name, true);
            if (!r.has("refTelNo")) continue;
            if (r.optInt("reputation", 0) < 0) {
                if (negative.length() < maxNegative) negative.put(r);
            } else if (positive.length() < maxPositive) {
                positive.put(r);
            }
        }
        return new JSONObject().put("negativeResponseList", negative).put("positiveResponseList", positive);
    }

    private static boolean isReputationField(String key) {
        for (String f : REPUTATION_FIELDS) if (f.equals(key)) return true;
        return false;
    }

    private JSONObject numbers() throws IOException, JSONException {
        final File file = new File(dataDir, NUMBERS);
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")) : new JSONObject();
    }
}
