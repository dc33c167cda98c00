/*
 * Renders one fixed signature, an L and a horizontal line, through each of SaveImage's output
 * formats, decodes the bytes with ImageIO and checks that ink lies on the strokes and not between
 * them. The three data sets differ only in the extended points and device extents appended after
 * the basic trace, and these decide how the points are placed in the 400 x 200 image. Every pixel
 * probe goes through dark, so white and transparent backgrounds both read as empty.
 */
package norritia.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

// The frame-based paths (GIF, JPEG, getBMPImageBytes1) need a display: run under xvfb-run.
class SaveImageTest {
    static final byte[] BASIC = SignatureData.build(SignatureData.STROKES, false, false);
    // Extended points on a 400 x 200 pad, drawn at 400 x 200, land where they were taken.
    static final byte[] EXT = SignatureData.build(SignatureData.STROKES, true, false);
    static final byte[] DEV = SignatureData.build(SignatureData.STROKES, true, true);

    /**
     * ImageIO.read gives null for bytes that no installed reader recognises, so a broken encoding
     * surfaces as a NullPointerException in the checks, not as a failed assertion.
     */
    static BufferedImage decode(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    static BufferedImage png(SaveImage saveImage, byte[] data) throws Exception {
        return decode(saveImage.getPngImageBytes(data, 400, 200, false));
    }

    static boolean dark(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        // Alpha must be over 128 and the channel sum under 384, so opaque black counts, while
        // white (sum 765) and any pixel of alpha 0 do not.
        return (rgb >>> 24) > 128 && ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) < 3 * 128;
    }

    // true when a pixel within 2 of (x, y) is dark
    static boolean ink(BufferedImage image, int x, int y) {
        // getRGB throws outside the image, so x and y must lie at least 2 pixels inside every
        // edge.
        for (int i = x - 2; i <= x + 2; i++)
            for (int j = y - 2; j <= y + 2; j++)
                if (dark(image, i, j))
                    return true;
        return false;
    }

    static Rectangle inkBounds(BufferedImage image) {
        Rectangle bounds = null;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (dark(image, x, y)) {
                    if (bounds == null)
                        bounds = new Rectangle(x, y, 1, 1);
                    bounds.add(new Rectangle(x, y, 1, 1));
                }
        // Null when no pixel is dark, so callers that read the result need some ink in the image.
        return bounds;
    }

    static void assertDrawsTheStrokes(BufferedImage image) {
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        // (100, 40) lies on the L's top bar, (160, 100) on its upright and (300, 100) on the
        // second line, while the probes on the next line sit between or beside the strokes.
        assertTrue(ink(image, 100, 40) && ink(image, 160, 100) && ink(image, 300, 100));
        assertFalse(ink(image, 100, 120) || ink(image, 200, 130) || ink(image, 300, 160) || ink(image, 20, 180));
    }

    static int displayableFrames() {
        int count = 0;
        for (Frame frame : Frame.getFrames())
            if (frame.isDisplayable())
                count++;
        return count;
    }

    @Test
    void rendersEveryFormatWithInkWhereThePointsAre() throws Exception {
        int frames = displayableFrames();
        assertDrawsTheStrokes(decode(new SaveImage().getBMPImageBytes(EXT, 400, 200)));
        assertDrawsTheStrokes(decode(new SaveImage().getBMPImageBytes1(EXT, 400, 200)));
        assertDrawsTheStrokes(decode(new SaveImage().getGifImageBytes(EXT, 400, 200)));
        assertDrawsTheStrokes(decode(new SaveImage().getJpegImageBytes(EXT, 400, 200, 90)));
        assertDrawsTheStrokes(png(new SaveImage(), EXT));
        assertEquals(frames, displayableFrames()); // the frame-based paths release their frames
    }

    @Test
    void transparentPngLeavesTheBackgroundClear() throws Exception {
        BufferedImage image = decode(new SaveImage().getPngImageBytes(EXT, 400, 200, true));
        assertEquals(0, image.getRGB(20, 180) >>> 24);
        assertTrue(ink(image, 300, 100));
    }

    @Test
    void scalesTheBasicTraceToFit() throws Exception {
        // drawSign scales by 397 / (360 + 4 * 2), the largest x and the pen width, and offsets by (8, 12)
        BufferedImage image = png(new SaveImage(), BASIC);
        // With the factor 397 / 368, about 1.079, the point (100, 40) maps to about (115.9, 55.2)
        // and (300, 100) to about (331.6, 119.9).
        assertTrue(ink(image, 115, 55) && ink(image, 180, 120) && ink(image, 331, 119));
        assertFalse(ink(image, 115, 150) || ink(image, 331, 160) || ink(image, 20, 20));
    }

    @Test
    void deviceExtentsRemoveWhiteSpaceAndCapTheEnlargement() throws Exception {
        // One SaveImage is reused, so each setter stays in force for the later calls: the uncapped
        // checks still carry the factor 3.0, and the last check runs with the cap off as well.
        SaveImage saveImage = new SaveImage();
        Rectangle capped = inkBounds(png(saveImage, DEV));
        assertEquals(100, capped.getCenterY(), 2);
        saveImage.setMaxEnlargementFactor(2.0f);
        assertTrue(inkBounds(png(saveImage, DEV)).height > capped.height);
        saveImage.setMaxEnlargementFactor(3.0f);
        assertEquals(capped, inkBounds(png(saveImage, DEV)));

        saveImage.enableMaxEnlargementFactor(false);
        BufferedImage image = png(saveImage, DEV);
        Rectangle uncapped = inkBounds(image);
        assertEquals(100, uncapped.getCenterY(), 2);
        // 95% of 400 is 380, which leaves 10 on each side, so the right edge lands at 390.
        assertEquals(390, uncapped.getMaxX(), 3); // the width, 95% of the image's, centred
        assertTrue(ink(image, 80, uncapped.y)); // the L's top bar, the first stroke's first segment

        // without white-space removal the pad's 2 x 1 inches fill the 400 x 200 image
        saveImage.enableWhiteSpaceRemoval(false);
        assertDrawsTheStrokes(png(saveImage, DEV));
    }

    @Test
    void thicknessWidensTheLines() throws Exception {
        SaveImage saveImage = new SaveImage();
        // The column x = 300, rows 80 to 119, crosses the line at y = 100, so its ink height is
        // the stroke's thickness; a column with no ink would give null and throw.
        assertTrue(inkBounds(png(saveImage, EXT).getSubimage(300, 80, 1, 40)).height <= 3);
        saveImage.setSignImageThickness((byte) 8);
        assertTrue(inkBounds(png(saveImage, EXT).getSubimage(300, 80, 1, 40)).height >= 8);
    }
}
