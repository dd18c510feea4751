/*
 * Stand-in for a camera: writes short real MP4 (H.264) videos of solid-colour frames with jcodec,
 * for the tests and for trying the start command. No Android classes, so it also runs as a plain
 * program: java -cp <jcodec jar>:<test classes> standin.SampleVideo FILE.mp4 SECONDS [FILE SECONDS]...
 */
package standin;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;

public class SampleVideo {
    /**
     * Writes a video of the given length in seconds, one 64x48 frame a second, each frame one
     * colour.
     */
    public static File write(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 1);
        for (int i = 0; i < seconds; i++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int p = 0; p < rgb.length; p += 3) {
                // jcodec keeps samples as signed bytes: value - 128.
                rgb[p] = (byte) ((i * 40) % 256 - 128);
                rgb[p + 1] = (byte) ((i * 90) % 256 - 128);
                rgb[p + 2] = (byte) ((i * 150) % 256 - 128);
            }
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            write(new File(args[i]), Integer.parseInt(args[i + 1]));
        }
    }
}
