// Stands in for the device's microphone (MediaRecorder writing an AMR-NB recording).
package stubs.phone;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Robolectric's MediaRecorder records nothing. With this shadow, stop() after start() writes a
 * short silent AMR-NB file at the path given to setOutputFile(String). As on the device, prepare()
 * opens (and so creates) that file, so a missing folder fails there with an IOException,
 * start() or stop() out of order throws IllegalStateException, and stop() of a recording that got
 * no data (noData) throws RuntimeException. Enable it with
 * {@code @Config(shadows = MicrophoneShadow.class)}.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {

    /**
     * One AMR-NB 12.2 kbit/s frame (header byte 0x3C and 31 bytes) that an AMR-NB encoder settles
     * on for zero samples; it decodes to zero samples.
     */
    private static final byte[] SILENT_FRAME = {
            0x3C, 0x48, (byte) 0xF5, 0x1F, (byte) 0x96, 0x66, 0x79, (byte) 0xE1,
            (byte) 0xE0, 0x01, (byte) 0xE7, (byte) 0x8A, (byte) 0xF0, 0x00, 0x00, 0x00,
            (byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * A recording is this many 20 ms frames long: one second.
     */
    private static final int FRAMES = 50;

    /**
     * Set by a test for a recording that got no data, as one stopped at once.
     */
    public boolean noData;

    /**
     * Writes the "#!AMR\n" header and the given number of silent 20 ms frames.
     */
    public static void writeSilentAmr(File file, int frames) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (int i = 0; i < frames; i++) {
                out.write(SILENT_FRAME);
            }
        } finally {
            out.close();
        }
    }

    @Implementation
    @Override
    protected void prepare() {
        String path = getOutputPath();
        if (path != null) {
            try {
                new RandomAccessFile(path, "rw").close();
            } catch (IOException e) {
                // MediaRecorder.prepare() declares IOException; the shadow's signature does not.
                throw MicrophoneShadow.<RuntimeException>rethrow(e);
            }
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start() called before prepare()");
        }
        super.start();
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop() called while not recording");
        }
        if (noData) {
            throw new RuntimeException("stop failed.");
        }
        super.stop();
        String path = getOutputPath();
        if (path != null) {
            try {
                // The file gets its audio only here at stop(), and it always holds one second of
                // silence however long the recording ran. The device writes the recording as it
                // goes, but between prepare() and stop() this file stays empty.
                writeSilentAmr(new File(path), FRAMES);
            } catch (IOException e) {
                throw new RuntimeException("stop failed", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
