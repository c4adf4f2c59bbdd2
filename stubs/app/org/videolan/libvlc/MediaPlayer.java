/*
 * Stand-in for libVLC's MediaPlayer (the vendor's native renderer cannot run here). play() reads
 * the media's HTTP MJPEG stream (multipart JPEG frames) on a thread of its own: the first frame's
 * size goes to the video output's callbacks as the layout, then Playing and Vout are reported; the
 * stream's end reports EndReached, a stream that cannot be opened EncounteredError.
 * takeSnapShot writes the last received frame, scaled to the asked size, as a PNG; toggleRecord
 * starts and stops a file at path + name + ".avi" that gets the received frames.
 */
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final IVLCVout vout = new IVLCVout();
    private volatile EventListener listener;
    private Media media;
    private volatile Thread streamThread;
    private volatile HttpURLConnection connection;
    private volatile boolean playing;
    private volatile boolean paused;
    private volatile int videoWidth;
    private volatile int videoHeight;
    private volatile OutputStream recordStream;
    private volatile byte[] lastFrame;
    private long startTime;

    public MediaPlayer(LibVLC libVLC) {
    }

    /**
     * This always returns true and sets nothing, whereas libVLC selects the named audio output.
     */
    public boolean setAudioOutput(String aout) {
        return true;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /**
     * This does nothing here, whereas libVLC enables or disables the video track.
     */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    /**
     * This does nothing here, whereas libVLC sets the deinterlace filter.
     */
    public void setDeinterlaceFilter(String filter) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Listeners run on the calling thread, mostly vlc-stream, whereas libVLC posts events through
     * a Handler, by default on the main thread.
     */
    private void report(int type) {
        EventListener l = listener;
        if (l != null) {
            l.onEvent(new Event(type));
        }
    }

    public void play() {
        if (paused && streamThread != null) {
            paused = false;
            report(Event.Playing);
            return;
        }
        final Media current = media;
        if (current == null || streamThread != null) {
            return;
        }
        startTime = System.currentTimeMillis();
        Thread thread = new Thread("vlc-stream") {
            @Override
            public void run() {
                readStream(current, this);
            }
        };
        streamThread = thread;
        thread.start();
    }

    private void readStream(Media current, Thread self) {
        boolean opened = false;
        try {
            // Only http MJPEG streams play here, whereas libVLC opens many schemes and codecs.
            if (!"http".equals(current.uri.getScheme())) {
                throw new IOException("unsupported stream " + current.uri);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(current.uri.toString()).openConnection();
            conn.setConnectTimeout(3000);
            connection = conn;
            DataInputStream in = new DataInputStream(conn.getInputStream());
            byte[] frame;
            while (streamThread == self && (frame = nextFrame(in)) != null) {
                lastFrame = frame;
                if (!opened) {
                    opened = true;
                    int[] size = jpegSize(frame);
                    videoWidth = size[0];
                    videoHeight = size[1];
                    playing = true;
                    vout.newLayout(videoWidth, videoHeight);
                    report(Event.Playing);
                    report(Event.Vout);
                }
                OutputStream record = recordStream;
                if (record != null && !paused) {
                    synchronized (this) {
                        if (recordStream != null) {
                            recordStream.write(frame);
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (!opened && streamThread == self) {
                streamThread = null;
                report(Event.EncounteredError);
                return;
            }
        }
        if (streamThread == self) {
            streamThread = null;
            playing = false;
            report(Event.EndReached);
        }
    }

    /** Reads one multipart part: header lines up to a blank line, then Content-Length bytes. */
    private static byte[] nextFrame(DataInputStream in) throws IOException {
        int length = -1;
        String line;
        while ((line = readLine(in)) != null) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.isEmpty() && length >= 0) {
                byte[] frame = new byte[length];
                in.readFully(frame);
                return frame;
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return sb.toString().trim();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Width and height from a JPEG's start-of-frame segment. */
    private static int[] jpegSize(byte[] jpeg) {
        int i = 2;
        while (i + 8 < jpeg.length) {
            int marker = jpeg[i + 1] & 0xff;
            int segment = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xc2) {
                int height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
                int width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                return new int[] {width, height};
            }
            i += 2 + segment;
        }
        return new int[] {0, 0};
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    /**
     * Pausing here only halts recording and makes isPlaying false, while frames keep being read;
     * libVLC stops playback instead.
     */
    public void pause() {
        if (playing && !paused) {
            paused = true;
            report(Event.Paused);
        }
    }

    public void stop() {
        Thread thread = streamThread;
        streamThread = null;
        paused = false;
        boolean wasPlaying = playing;
        playing = false;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        if (thread != null && wasPlaying) {
            report(Event.Stopped);
        }
    }

    public void release() {
        stop();
        closeRecord();
    }

    public boolean takeSnapShot(String name, int width, int height) {
        byte[] frame = lastFrame;
        Bitmap picture = playing && frame != null ? BitmapFactory.decodeByteArray(frame, 0, frame.length) : null;
        if (picture == null) {
            return false;
        }
        int w = width > 0 ? width : videoWidth;
        int h = height > 0 ? height : videoHeight;
        Bitmap bitmap = Bitmap.createScaledBitmap(picture, w, h, true);
        try (FileOutputStream out = new FileOutputStream(name + ".png")) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean toggleRecord(String path, String name) {
        if (recordStream != null) {
            closeRecord();
            return true;
        }
        try {
            recordStream = new FileOutputStream(path + name + ".avi");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void closeRecord() {
        if (recordStream != null) {
            try {
                recordStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordStream = null;
        }
    }

    /**
     * This is always 0 here, whereas libVLC returns the media's length in milliseconds.
     */
    public long getLength() {
        return 0;
    }

    public long getTime() {
        // This counts wall-clock time since play() and keeps running through pauses, unlike
        // libVLC, which reports the media's playback time.
        return playing ? System.currentTimeMillis() - startTime : 0;
    }

    /**
     * This ignores the time and seeks nothing, whereas libVLC moves playback to it.
     */
    public long setTime(long time) {
        return getTime();
    }
}
