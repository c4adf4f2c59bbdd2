/*
 * Tests the manual board upgrade from SettingActivity. First the firmware is downloaded: "config"
 * records server version 4300, and the saved file at BoardSavePath reaches full length. The saved
 * file is then hidden and "Update now" pressed: the streamer is killed, but nothing is uploaded
 * and no upgrading text stays. Once the file is back, a second press uploads all 50000 bytes,
 * kills the streamer again, asks to reconnect, and ends with "Board updated". @After disconnects
 * and stops both servers.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.content.SharedPreferences;

import com.fenverio.endoscope.ui.SettingActivity;
import com.fenverio.standin.CameraBoard;
import com.fenverio.standin.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Board firmware upgrade: "update now" sends the newer board firmware to the board stand-in and waits for its reboot; a send that fails waits for nothing. */
@RunWith(RobolectricTestRunner.class)
public class BoardUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraBoard board;
    private UpdateServer server;

    @After
    public void stop() {
        AppContext.getInstance().broadDeInit();
        board.stop();
        server.stop();
    }


    @Test
    public void updateNowSendsTheFirmwareAndWaitsForTheBoardToComeBack() throws Exception {
        byte[] firmware = new byte[50000];
        for (int i = 0; i < firmware.length; i++) {
            // A varied pattern rather than all zeros. For example, i = 9 gives 279, which the byte
            // cast turns into 23.
            firmware[i] = (byte) (i * 31);
        }
        Files.write(new File(folder.getRoot(), "board-4300-4.3.0-Manual.bin").toPath(), firmware);
        server = new UpdateServer(folder.getRoot(), UpdateServer.DEFAULT_PORT);
        server.start();
        // connected before the board's first announcement, which starts the update checks
        AppContext.getInstance().broadInit("127.0.0.1");
        board = new CameraBoard("127.0.0.1");
        board.start();

        SharedPreferences config = AppContext.getInstance().getSharedPreferences("config", 0);
        // Polls the preferences for up to 8 s. "0" is the default while the check has not stored
        // anything yet.
        assertTrue(Host.until(() -> "4300".equals(config.getString("BoardServeVersion", "0")), 8000));
        assertTrue(new File(config.getString("BoardSavePath", "")).length() == firmware.length);

        // first the firmware file is gone, so the board takes nothing and nothing waits for it
        File saved = new File(config.getString("BoardSavePath", ""));
        File away = new File(folder.getRoot(), "away.bin");
        // renameTo returns false on failure, so the assertion guarantees the file really is
        // missing for the first press.
        assertTrue(saved.renameTo(away));
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_update).performClick();
        Host.viewWithText(settings, "Update now").performClick();
        // Even the press that cannot upload still sends the kill once.
        assertTrue(Host.until(() -> board.count("shell: /bin/killall mjpg_streamer") == 1, 5000));
        Host.run(1000);
        // One more second must show no upgrading text and no upload lines at all.
        assertFalse(Host.texts(settings).contains("Upgrading the board…"));
        assertEquals(0, board.count("upload:"));
        assertTrue(away.renameTo(saved));

        settings.findViewById(R.id.rl_update).performClick();
        // Opening the update entry again must still offer the firmware, so the failed send left
        // the offer in place.
        assertTrue(Host.texts(settings).contains("A new board firmware is available"));
        Host.viewWithText(settings, "Update now").performClick();

        assertTrue(Host.until(() -> board.count("upload: 50000 of 50000 bytes") > 0, 8000));
        // A count of 2 is the second press's kill, added to the first.
        assertTrue(Host.until(() -> board.count("shell: /bin/killall mjpg_streamer") == 2, 3000));
        assertTrue(Host.until(() -> Host.texts(settings).contains("Please reconnect to the camera's Wi-Fi"), 8000));
        // Up to 12 s for the board to come back before the text appears.
        assertTrue(Host.until(() -> Host.texts(settings).contains("Board updated"), 12000));
    }
}
