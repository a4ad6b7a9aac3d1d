/*
 * Stand-in for the Google Drive v3 REST server, JDK only; it keeps the files in a folder on this
 * machine (content in <id>, name/parents/mimeType in <id>.properties).
 * Start: java -cp target/classes com.draroza.server.DriveServer [port] [folder]
 * and run the app or tests with -Ddrive.server=http://127.0.0.1:<port>/. It answers what the Drive
 * client sends: files list (q "name = '...'", spaces), create and update by resumable upload, and
 * get (metadata, or the content with alt=media). Requests are not checked for a token.
 */
package com.draroza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    private final File folder;
    private final HttpServer server;
    /** Open resumable uploads by upload id: the metadata and the bytes received so far. */
    private final Map<String, Properties> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();

    public DriveServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            synchronized (this) {
                handle(exchange);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) {
            method = exchange.getRequestMethod();
        }
        byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();

        if (path.equals(FILES) && method.equals("GET")) {
            answer(exchange, 200, list(query.get("q"), query.getOrDefault("spaces", "drive")));
        } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
            String id = path.substring(FILES.length() + 1);
            Properties meta = read(id);
            if (meta == null) {
                error(exchange, 404, "File not found: " + id);
            } else if ("media".equals(query.get("alt"))) {
                byte[] content = Files.readAllBytes(new File(folder, id).toPath());
                exchange.getResponseHeaders().set("Content-Type", meta.getProperty("mimeType"));
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else {
                answer(exchange, 200, json(id, meta));
            }
        } else if (path.startsWith(UPLOAD) && query.containsKey("upload_id")) {
            receive(exchange, query.get("upload_id"), body);
        } else if (path.startsWith(UPLOAD) && "resumable".equals(query.get("uploadType"))) {
            // POST creates a file, PATCH on /files/<id> replaces one; the content follows by PUT
            Properties meta = new Properties();
            if (path.startsWith(UPLOAD + "/")) {
                String id = path.substring(UPLOAD.length() + 1);
                meta = method.equals("PATCH") ? read(id) : null;
                if (meta == null) {
                    error(exchange, 404, "File not found: " + id);
                    return;
                }
                meta.setProperty("id", id);
            } else if (!method.equals("POST")) {
                error(exchange, 405, method + " not allowed");
                return;
            }
            String metadata = new String(body, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(metadata);
            if (name.find()) {
                meta.setProperty("name", name.group(1).replaceAll("\\\\(.)", "$1"));
            }
            Matcher parents = Pattern.compile("\"parents\"\\s*:\\s*\\[([^]]*)]").matcher(metadata);
            if (parents.find()) {
                meta.setProperty("parents", parents.group(1).replaceAll("[\"\\s]", ""));
            }
            String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            meta.setProperty("mimeType", type != null ? type : meta.getProperty("mimeType", "application/octet-stream"));
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, meta);
            received.put(uploadId, new ByteArrayOutputStream());
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + path + "?uploadType=resumable&upload_id=" + uploadId);
            answer(exchange, 200, "");
        } else {
            error(exchange, 404, "Not found: " + method + " " + path);
        }
    }

    /** One chunk of a resumable upload ("Content-Range: bytes first-last/total"); the last one stores the file. */
    private void receive(HttpExchange exchange, String uploadId, byte[] chunk) throws IOException {
        Properties meta = uploads.get(uploadId);
        if (meta == null) {
            error(exchange, 404, "No upload " + uploadId);
            return;
        }
        ByteArrayOutputStream content = received.get(uploadId);
        content.write(chunk);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && content.size() < Long.parseLong(total)) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (content.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        uploads.remove(uploadId);
        received.remove(uploadId);
        String id = (String) meta.remove("id");
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        meta.setProperty("modifiedTime", Instant.now().toString());
        Files.write(new File(folder, id).toPath(), content.toByteArray());
        try (Writer out = new FileWriter(new File(folder, id + ".properties"))) {
            meta.store(out, null);
        }
        answer(exchange, 200, json(id, meta));
    }

    private String list(String q, String spaces) throws IOException {
        Matcher name = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(q == null ? "" : q);
        String wanted = name.find() ? name.group(1).replaceAll("\\\\(.)", "$1") : null;
        StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"files\":[");
        File[] entries = folder.listFiles((dir, fileName) -> fileName.endsWith(".properties"));
        for (File entry : entries == null ? new File[0] : entries) {
            String id = entry.getName().substring(0, entry.getName().length() - ".properties".length());
            Properties meta = read(id);
            boolean inAppData = ("," + meta.getProperty("parents", "") + ",").contains(",appDataFolder,");
            if ((wanted == null || wanted.equals(meta.getProperty("name"))) && inAppData == spaces.contains("appDataFolder")) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(json(id, meta));
            }
        }
        return json.append("]}").toString();
    }

    private Properties read(String id) throws IOException {
        File file = new File(folder, id + ".properties");
        if (id.contains("/") || !file.isFile()) {
            return null;
        }
        Properties meta = new Properties();
        try (Reader in = new FileReader(file)) {
            meta.load(in);
        }
        return meta;
    }

    private String json(String id, Properties meta) {
        StringBuilder parents = new StringBuilder();
        for (String parent : meta.getProperty("parents", "").split(",")) {
            if (!parent.isEmpty()) {
                parents.append(parents.length() == 0 ? "" : ",").append(RemoteServer.quote(parent));
            }
        }
        return "{\"kind\":\"drive#file\",\"id\":" + RemoteServer.quote(id) + ",\"name\":" + RemoteServer.quote(meta.getProperty("name", "Untitled"))
                + ",\"mimeType\":" + RemoteServer.quote(meta.getProperty("mimeType")) + ",\"parents\":[" + parents
                + "],\"size\":\"" + new File(folder, id).length() + "\",\"modifiedTime\":" + RemoteServer.quote(meta.getProperty("modifiedTime")) + "}";
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        answer(exchange, status, "{\"error\":{\"code\":" + status + ",\"message\":" + RemoteServer.quote(message) + "}}");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        DriveServer server = new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                new File(args.length > 1 ? args[1] : "drive-files"));
        System.out.println("Listening on http://127.0.0.1:" + server.port() + "/ with files in " + server.folder.getAbsolutePath());
    }
}
