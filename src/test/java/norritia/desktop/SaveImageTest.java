package norritia.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

// The frame-based paths (GIF, JPEG, getBMPImageBytes1) need a display: run under xvfb-run.
class SaveImageTest {
    // Extended points on a 400 x 200 pad, drawn at 400 x 200, land where they were taken.
    static final byte[] EXT = SignatureData.build(SignatureData.STROKES, true, false);

    static BufferedImage decode(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    // true when a pixel within 2 of (x, y) is dark
    static boolean ink(BufferedImage image, int x, int y) {
        for (int i = x - 2; i <= x + 2; i++)
            for (int j = y - 2; j <= y + 2; j++) {
                int rgb = image.getRGB(i, j);
                if ((rgb >>> 24) > 128 && ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) < 3 * 128)
                    return true;
            }
        return false;
    }

    static void assertDrawsTheStrokes(BufferedImage image) {
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        assertTrue(ink(image, 100, 40) && ink(image, 160, 100) && ink(image, 300, 100));
        assertFalse(ink(image, 100, 120) || ink(image, 300, 160) || ink(image, 20, 180));
    }

    @Test
    void rendersGifAndJpeg() throws Exception {
        assertDrawsTheStrokes(decode(new SaveImage().getGifImageBytes(EXT, 400, 200)));
        assertDrawsTheStrokes(decode(new SaveImage().getJpegImageBytes(EXT, 400, 200, 90)));
    }
}
