package com.fenverio.endoscope;

import android.content.SharedPreferences;

import com.fenverio.standin.CameraBoard;
import com.fenverio.utils.to;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

/** Update check: update server replies longer than one read, with release notes the app does not show. */
@RunWith(RobolectricTestRunner.class)
public class LongServerReplyTest {
    private static final String APP = "the new app";
    private static final String FIRMWARE = "the new firmware";
    private HttpServer server;
    private CameraBoard board;

    @After
    public void stop() {
        AppContext.getInstance().broadDeInit();
        board.stop();
        server.stop(0);
    }

    /**
     * fileMD5 is computed from the same content the server later sends for that file, so the
     * download's check passes. more adds fields just before notes.
     */
    private static String reply(String version, String file, String content, String more) {
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            notes.append("fixes ").append(i).append(". ");
        }
        return "{\"version\":\"" + version + "\",\"versionName\":\"1.4\",\"type\":\"Manual\",\"url\":\"/files/" + file
                + "\",\"fileMD5\":\"" + to.stringToMD5(content) + "\"" + more + ",\"notes\":\"" + notes + "\"}";
    }

    /**
     * The content length is the byte count of the UTF-8 body, not its character count.
     */
    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void appAndBoardRepliesOverAKilobyteAreReadWhole() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8090), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/Home/UpgradeMobile/")) {
                answer(exchange, reply("99", "app.apk", APP, ""));
            } else if (path.startsWith("/Home/UpgradeDevice/")) {
                // The path's sixth segment is echoed as broadid: "/Home/UpgradeDevice/a/b/c"
                // splits into "", Home, UpgradeDevice, a, b, c, so index 5 is "c".
                answer(exchange, reply("4300", "board.bin", FIRMWARE, ",\"broadid\":\"" + path.split("/")[5] + "\""));
            } else {
                // Any other path is a download: .apk gets the app bytes and anything else the
                // firmware bytes.
                answer(exchange, path.endsWith(".apk") ? APP : FIRMWARE);
            }
        });
        server.start();
        AppContext.getInstance().broadInit("127.0.0.1");
        board = new CameraBoard("127.0.0.1");
        board.start();

        SharedPreferences config = AppContext.getInstance().getSharedPreferences("config", 0);
        // Both versions stay at the default "0" unless the whole replies were read and parsed,
        // within 10 s.
        assertTrue(Host.until(() -> "4300".equals(config.getString("BoardServeVersion", "0"))
                && "99".equals(config.getString("AppServeVersion", "0")), 10000));
    }
}
