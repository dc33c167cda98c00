package norritia.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class BMPWriterTest {
    // Stripes in up to n colours: eight pixels wide, then two wide at the end of each row. At a
    // width of 303 an RLE4 row is 152 bytes with no padding, and it ends in an absolute run.
    static BufferedImage stripes(int n) {
        BufferedImage image = new BufferedImage(303, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 303; x++)
                image.setRGB(x, y, ((x < 280 ? x / 8 : x / 2) + y * 5) % n * 4099);
        return image;
    }

    static void assertWritten(int colours, int bitsPerPixel, int compression) throws Exception {
        BufferedImage image = stripes(colours);
        BMPWriter.write(image);
        byte[] bmp = BMPWriter.getBMPBytes();
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 28 and 30 are biBitCount and biCompression: 14 bytes of file header, then 14 and
        // 16 bytes into the info header.
        assertEquals(bitsPerPixel, header.getShort(28));
        assertEquals(compression, header.getInt(30));
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bmp));
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 303; x++)
                assertEquals(image.getRGB(x, y), read.getRGB(x, y), "pixel " + x + "," + y);
    }

    @Test
    void writesTheDepthTheColoursNeed() throws Exception {
        assertWritten(2, 1, BMPWriter.BI_RGB);
        assertWritten(16, 4, BMPWriter.BI_COMPRESSED_RLE4);
        assertWritten(200, 8, BMPWriter.BI_COMPRESSED_RLE8);
        assertWritten(1000, 24, BMPWriter.BI_RGB);
        // getBMPBytes hands over the last result once; a second call gives an empty array.
        assertEquals(0, BMPWriter.getBMPBytes().length);
    }
}
