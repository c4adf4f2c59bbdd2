/*
 * The start: runs the app in Robolectric as Android would, with the camera-board stand-in on
 * 127.0.0.1. It starts the manifest's launcher (or -Dstart.activity=CLASS), following each
 * activity the app starts, for -Dstart.seconds (8), then prints the texts on the screen and writes
 * target/screen.png. -Dstart.connect=IP first runs the launcher, which registers the announced
 * cameras, then makes IP the connected camera (AppContext.broadInit), as the licence gate would
 * once passed.
 */
package com.fenverio.endoscope;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.fenverio.standin.CameraBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under JUnit only so that Robolectric supplies a simulated Android. NATIVE graphics mode
 * makes decor.draw paint real pixels into the bitmap that screenshot writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The board is started before any activity exists, so the launcher's first discovery can
        // already find it. It is stopped in the finally block, so it also stops when a launch or
        // the screenshot throws.
        CameraBoard board = new CameraBoard("127.0.0.1");
        board.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Without this, the shadow media player would not know the shutter sound's data source
            // when the camera screen plays it.
            Host.addSound(context, R.raw.kaca);
            // The manifest's launcher intent serves twice: once for the connect warm-up, and again
            // as the screen to run when start.activity is empty.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            String connect = System.getProperty("start.connect", "");
            if (!connect.isEmpty()) {
                // the launcher registers the announced cameras, then the connect the gate would allow
                launch(launcher);
                // Host.run advances real time and the main looper together, so 2500 ms lets the
                // board's announcements reach the launcher before broadInit. The further 1500 ms
                // lets the connect settle before the chosen screen starts.
                Host.run(2500);
                AppContext.getInstance().broadInit(connect);
                Host.run(1500);
            }
            String name = System.getProperty("start.activity", "");
            Activity activity = launch(name.isEmpty() ? launcher : new Intent().setClassName(context, name));
            // Long.getLong reads the system property, with 8 as the default. For example,
            // -Dstart.seconds=3 gives end = 3000, which is 30 slices of 100 ms.
            long end = Long.getLong("start.seconds", 8) * 1000;
            for (long t = 0; t < end; t += 100) {
                Host.run(100);
                // getNextStartedActivity consumes the intent, so each one is followed once. An
                // intent with no component, or one for another package, is left unfollowed. The
                // activity being left is neither finished nor destroyed.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(context.getPackageName())) {
                    activity = launch(next);
                }
            }
            // After the loop, activity is the last one launched, so the texts and screenshot
            // describe what the run ended on.
            System.out.println("screen: " + activity.getClass().getName());
            for (String text : Host.texts(activity)) {
                System.out.println("text: " + text);
            }
            // ShadowToast returns null when no toast has been shown, so the line is printed only
            // when there was one.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            screenshot(activity, new File("target/screen.png"));
        } finally {
            board.stop();
        }
    }

    /**
     * The intent must carry a component, because its class name is loaded reflectively. asSubclass
     * throws if the class is not an Activity. setup() takes the activity through create, start,
     * resume and visible.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Both sides are clamped to at least 1, because createBitmap rejects a zero size, as a
        // decor that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = Host.dialogOf(activity);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog over the activity. For example, a 480x800 decor with a 400x300
            // dialog translates by (40, 250).
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f,
                    (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // mkdirs creates target when it does not exist yet. The quality of 100 has no effect for
        // the lossless PNG format.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
