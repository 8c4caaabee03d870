// Replacement of the office server, which is not available here: HTTPS on 127.0.0.1:443 for the
// app's fixed host names (stubs/hosts leads them here; stubs/office.jks is its key and the app's
// trust store). It answers offices.php, login.php, version.php, tickets_ids.php, tickets_vals.php
// and sync.php as the app sends and reads them, computing each answer from the request and from the
// data in stubs/office-data.json, and keeps each uploaded answer with its pictures in memory.
package net.solnorel.office;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfficeServer {
    private static final Pattern PART = Pattern.compile("(?s)Content-Disposition: form-data; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*)\r\n");

    /** The office's data, read from stubs/office-data.json. */
    public final JSONObject data;
    /** Each answer sync.php received: its fields without the _N suffix, and its files by name. */
    public final List<Map<String, Object>> uploads = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final HttpsServer server;

    public OfficeServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/office-data.json")), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/office.jks")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> fields = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                if (type != null && type.startsWith("multipart/form-data")) {
                    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                    for (String part : body.split(Pattern.quote(boundary))) {
                        Matcher m = PART.matcher(part);
                        if (!m.find()) {
                            continue;
                        }
                        if (m.group(2) != null) {
                            files.put(m.group(1), m.group(3).getBytes(StandardCharsets.ISO_8859_1));
                        } else {
                            fields.put(m.group(1), new String(m.group(3).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                        }
                    }
                } else if (!body.isEmpty()) {
                    JSONObject json = new JSONObject(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    for (Iterator<String> keys2 = json.keys(); keys2.hasNext(); ) {
                        String key = keys2.next();
                        fields.put(key, json.optString(key));
                    }
                }
                String path = exchange.getRequestURI().getPath();
                JSONObject answer = answer(path.substring(path.lastIndexOf('/') + 1), fields, files);
                if (answer == null) {
                    status = 404;
                    answer = new JSONObject();
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject answer(String page, Map<String, String> fields, Map<String, byte[]> files) throws Exception {
        switch (page) {
            case "offices.php": {
                JSONArray offices = new JSONArray();
                JSONArray names = data.getJSONArray("offices");
                for (int i = 0; i < names.length(); i++) {
                    offices.put(new JSONObject().put("name", names.getString(i)));
                }
                return new JSONObject().put("res_type", "all_offices").put("offices", offices);
            }
            case "version.php":
                return reply("version", true).put("version", data.getString("version"));
            case "login.php": {
                JSONObject user = user(fields);
                JSONObject reply = reply("profile", user != null);
                if (user != null) {
                    JSONObject profile = new JSONObject();
                    for (String key : new String[]{"id", "mail", "name", "pic_width", "pic_height"}) {
                        profile.put(key, user.get(key).toString());
                    }
                    reply.put("profile", profile);
                }
                return reply;
            }
            case "tickets_ids.php": {
                JSONObject user = user(fields);
                JSONArray tickets = new JSONArray();
                for (JSONObject ticket : each(data.getJSONArray("tickets"))) {
                    if (user != null && ticket.getString("user").equals(user.getString("mail"))) {
                        tickets.put(new JSONObject().put("ticked_id", ticket.get("ticked_id")).put("ticket_type", ticket.get("ticket_type")));
                    }
                }
                return reply("tickets_ids", user != null).put("data", new JSONObject().put("tickets", tickets));
            }
            case "tickets_vals.php": {
                JSONObject user = user(fields);
                if (user == null) {
                    return reply("tickets", false);
                }
                Set<String> asked = new HashSet<>();
                for (String id : fields.getOrDefault("ids", "").split(",")) {
                    asked.add(id.replace("'", "").trim());
                }
                JSONArray tickets = new JSONArray();
                for (JSONObject ticket : each(data.getJSONArray("tickets"))) {
                    if (ticket.getString("user").equals(user.getString("mail")) && asked.contains(key(ticket, "ticked_id"))) {
                        JSONObject copy = new JSONObject(ticket.toString()).put("external_id", user.get("id"));
                        copy.remove("user");
                        tickets.put(copy);
                    } else {
                        asked.remove(key(ticket, "ticked_id"));
                    }
                }
                JSONObject found = new JSONObject().put("tickets", tickets);
                for (String list : new String[]{"polls", "polls_off"}) {
                    JSONArray rows = new JSONArray();
                    for (JSONObject row : each(data.getJSONArray(list))) {
                        if (asked.contains(key(row, "ticket_id"))) {
                            rows.put(row);
                        }
                    }
                    found.put(list, rows);
                }
                return reply("tickets", true).put("data", found);
            }
            case "sync.php": {
                if (user(fields) == null) {
                    return reply("tickets_upload", false);
                }
                String row = null;
                for (String key : fields.keySet()) {
                    if (key.startsWith("row_")) {
                        row = key.substring(4);
                    }
                }
                Map<String, Object> upload = new HashMap<>();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (field.getKey().endsWith("_" + row)) {
                        upload.put(field.getKey().substring(0, field.getKey().length() - row.length() - 1), field.getValue());
                    }
                }
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    upload.put(file.getKey(), file.getValue());
                }
                uploads.add(upload);
                return reply("tickets_upload", true).put("ticket", upload.get("ticket")).put("ticket_type", upload.get("tickettype"))
                        .put("item_id", upload.get("itemid")).put("item_type", upload.get("itemtype"));
            }
            default:
                return null;
        }
    }

    private static JSONObject reply(String type, boolean ok) throws JSONException {
        return new JSONObject().put("res_type", type).put("res_val", ok ? "ok" : "no");
    }

    /** The user whose mail matches and the md5 of whose password is the pass sent, or null. */
    private JSONObject user(Map<String, String> fields) throws Exception {
        for (JSONObject user : each(data.getJSONArray("users"))) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(user.getString("password").getBytes(StandardCharsets.UTF_8));
            if (user.getString("mail").equals(fields.get("mail"))
                    && String.format("%032x", new BigInteger(1, md5)).equals(fields.get("pass"))) {
                return user;
            }
        }
        return null;
    }

    private static String key(JSONObject row, String id) throws JSONException {
        return row.get(id) + "-" + row.getString("ticket_type");
    }

    private static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
