package com.fenverio.endoscope;

import android.app.Activity;
import android.content.Intent;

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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Board firmware upgrade after the update check: an Auto board firmware is sent by itself, then the newer app waiting for it is installed. */
@RunWith(RobolectricTestRunner.class)
public class AutoBoardUpgradeTest {
    /**
     * TemporaryFolder deletes the served files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraBoard board;
    private UpdateServer server;

    @After
    public void stop() {
        // Runs even when the test fails: it disconnects and stops both servers, so the fixed port
        // is free for the next test.
        AppContext.getInstance().broadDeInit();
        board.stop();
        server.stop();
    }

    @Test
    public void theWaitingAppIsInstalledOnceTheUpgradedBoardIsBack() throws Exception {
        // 50000 zero bytes, the size that the later "upload: 50000 of 50000 bytes" line must
        // report.
        Files.write(new File(folder.getRoot(), "board-4300-4.3.0-Auto.bin").toPath(), new byte[50000]);
        Files.write(new File(folder.getRoot(), "app-99-1.4-Auto.apk").toPath(), "the new app".getBytes("UTF-8"));
        server = new UpdateServer(folder.getRoot(), UpdateServer.DEFAULT_PORT);
        server.start();
        // connected before the board's first announcement, which starts the update checks
        AppContext.getInstance().broadInit("127.0.0.1");
        board = new CameraBoard("127.0.0.1");
        board.start();
        // The settings screen is open so that the "Board updated" text has somewhere to appear.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        assertTrue(Host.until(() -> board.count("upload: 50000 of 50000 bytes") > 0, 8000));
        // Right after the upload, no activity may have been started yet, because the install has
        // to wait for the upgraded board.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(Host.until(() -> Host.texts(settings).contains("Board updated"), 20000));
        assertTrue(Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // ACTION_VIEW on the file is the install request. Its path must be the package's copy in
        // the app's files folder.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(new File(AppContext.getInstance().getFilesDir(), "app-99-1.4-Auto.apk").getPath(),
                install.getData().getPath());
    }
}
