/*
 * Checks that a board firmware file left in the app's files directory, as by an earlier run, does
 * not stop the update check from asking UpdateServer. The check also must not connect the app to
 * the board announcing on 127.0.0.1. The server serves an empty temporary folder.
 */
package com.fenverio.endoscope;

import com.fenverio.standin.CameraBoard;
import com.fenverio.standin.UpdateServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The update check after a restart: a board firmware that an earlier run downloaded is no factory image. */
@RunWith(RobolectricTestRunner.class)
public class KeptFirmwareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theUpdateCheckStillAsksTheServerAndNoBoardIsConnected() throws Exception {
        // Written before the server and board start, so the file is already there when the app
        // looks; 1000 zero bytes.
        Files.write(new File(AppContext.getInstance().getFilesDir(), "board-4300-4.3.0-Auto.bin").toPath(), new byte[1000]);
        UpdateServer server = new UpdateServer(folder.getRoot(), UpdateServer.DEFAULT_PORT);
        server.start();
        CameraBoard board = new CameraBoard("127.0.0.1");
        board.start();
        try {
            // At least one request must reach the server within 8 s.
            assertTrue(Host.until(() -> server.requests.size() > 0, 8000));
            // The board announces, yet the app stays unconnected.
            assertEquals("", AppContext.getInstance().connectedIP);
        } finally {
            board.stop();
            server.stop();
        }
    }
}
