/*
 * Stand-in for the vendor's update server (which cannot be reached here): a small HTTP server on
 * this machine that answers UpdateManager from the files of a folder it is given. A file is named
 * KIND-VERSIONCODE-VERSIONNAME-TYPE.EXT, KIND being "app" or "board" and TYPE "Auto" or "Manual",
 * e.g. app-99-1.4-Manual.apk. When it starts it indexes the folder and computes each file's MD5,
 * as a release would publish it; later changes to a file are served but not re-indexed.
 *   GET /Home/UpgradeMobile/index/appid/ID/mobileid/M/    the newest app, as JSON, or "null"
 *   GET /Home/UpgradeDevice/index/broadid/ID/mobileid/M/  the newest board firmware for board ID
 *   GET /files/NAME                                       the file itself
 * Run alone: java ... com.fenverio.standin.UpdateServer FOLDER [port]  (port 8090 by default).
 */
package com.fenverio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    public static final int DEFAULT_PORT = 8090;

    private final File folder;
    private final int port;
    private final Map<String, String[]> newest = new HashMap<String, String[]>();
    /** Every path asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer http;

    public UpdateServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT).start();
    }

    public void start() throws IOException {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String[] parts = file.getName().split("-", 4);
                if (parts.length < 4) {
                    continue;
                }
                String type = parts[3].substring(0, parts[3].lastIndexOf('.'));
                String[] entry = {parts[1], parts[2], type, file.getName(), md5(file)};
                String[] old = newest.get(parts[0]);
                if (old == null || Integer.parseInt(old[0]) < Integer.parseInt(parts[1])) {
                    newest.put(parts[0], entry);
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("update server: up on port " + port + " with " + newest.keySet());
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        System.out.println("update server: " + path);
        String[] parts = path.split("/");
        byte[] body;
        if (path.startsWith("/files/")) {
            File file = new File(folder, new File(path).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        } else if (path.startsWith("/Home/UpgradeMobile/index/appid/")) {
            body = answer(newest.get("app"), null);
        } else if (path.startsWith("/Home/UpgradeDevice/index/broadid/") && parts.length > 5) {
            body = answer(newest.get("board"), parts[5]);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] answer(String[] entry, String broadId) {
        String json = "null";
        if (entry != null) {
            json = "{\"version\":\"" + entry[0] + "\",\"versionName\":\"" + entry[1] + "\",\"type\":\""
                    + entry[2] + "\",\"url\":\"/files/" + entry[3] + "\",\"fileMD5\":\"" + entry[4] + "\""
                    + (broadId == null ? "" : ",\"broadid\":\"" + broadId + "\"") + "}";
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
