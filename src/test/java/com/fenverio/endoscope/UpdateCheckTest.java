/*
 * Tests the app's own update check against an UpdateServer that serves a temporary folder on its
 * default port. The test triggers nothing in the app: it waits for the server to be asked for the
 * file. The first server publishes an MD5 for contents that change before the download, so the app
 * throws the file away and records no new version. A second server on the same port serves
 * matching bytes. The next round then saves the file, stores version 99, name 1.4 and the saved
 * path in the "config" preferences, starts the package installer and makes the settings screen
 * show "New version".
 */
package com.fenverio.endoscope;

import android.content.Intent;
import android.content.SharedPreferences;

import com.fenverio.standin.CameraBoard;
import com.fenverio.standin.UpdateServer;
import com.fenverio.utils.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app update check against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The folder holds the served apk and is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraBoard board;
    private UpdateServer server;

    @Before
    public void startBoard() throws Exception {
        board = new CameraBoard("127.0.0.1");
        board.start();
    }

    @After
    public void stop() {
        board.stop();
        server.stop();
    }

    @Test
    public void newerAppIsDownloadedCheckedKeptAndInstalledAndABadFileIsThrownAway() throws Exception {
        // The file name carries the 99 and 1.4 that later appear as AppServeVersion and
        // AppServeVersionName.
        File apk = new File(folder.getRoot(), "app-99-1.4-Auto.apk");
        Files.write(apk.toPath(), "the new app".getBytes("UTF-8"));
        server = new UpdateServer(folder.getRoot(), UpdateServer.DEFAULT_PORT);
        server.start();
        // changed after the server published its MD5: the download does not match
        Files.write(apk.toPath(), "a damaged app".getBytes("UTF-8"));
        SharedPreferences config = AppContext.getInstance().getSharedPreferences("config", 0);
        File saved = new File(AppContext.getInstance().getFilesDir(), apk.getName());
        assertTrue(Host.until(() -> server.requests.contains("/files/" + apk.getName()), 8000));
        // 500 ms after the request, the bad download must have been dropped: no saved file, the
        // version still "0", and hasNewVersion false.
        Host.run(500);
        assertFalse(saved.exists());
        assertEquals("0", config.getString("AppServeVersion", "0"));
        assertFalse(UpdateManager.getInstance().hasNewVersion());

        // The server restarts on the same port with the original bytes, so the published MD5 now
        // matches the download.
        server.stop();
        Files.write(apk.toPath(), "the new app".getBytes("UTF-8"));
        server = new UpdateServer(folder.getRoot(), UpdateServer.DEFAULT_PORT);
        server.start();
        // a failed download is tried again at the next round, 15 s on
        assertTrue(Host.until(() -> "99".equals(config.getString("AppServeVersion", "0")), 20000));
        assertEquals(saved.getPath(), config.getString("AppSavePath", ""));
        assertEquals("1.4", config.getString("AppServeVersionName", ""));
        assertArrayEquals("the new app".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
        assertTrue(Host.until(() -> UpdateManager.getInstance().hasNewVersion(), 3000));

        // The install intent is started from the application context rather than from an activity,
        // so the test polls the application's shadow for it.
        assertTrue(Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data points at the file saved in the app's files directory.
        assertEquals(saved.getPath(), install.getData().getPath());

        android.app.Activity settings = Robolectric.buildActivity(com.fenverio.endoscope.ui.SettingActivity.class).setup().get();
        assertTrue(Host.texts(settings).contains("New version"));
    }
}
