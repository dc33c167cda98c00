/*
 * Keeps the image, quality and stream at construction and does all the work in Compress: the image
 * is drawn onto an RGB buffer and handed to the first JPEG writer javax.imageio offers, with
 * explicit compression.
 */
package norritia.desktop;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an AWT Image to a stream as a JPEG of the given quality (0 to 100) when Compress is
 * called, with the JPEG writer of javax.imageio.
 */
class JpegEncoder {
    private Image image;
    private int quality;
    private OutputStream out;

    JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.quality = quality;
        this.out = out;
    }

    void Compress() throws IOException {
        // getWidth(null) and getHeight(null) are -1 until the image has loaded, so it must be
        // fully loaded before Compress.
        BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = rgb.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 0..100 maps to the writer's 0.0..1.0 scale: 75 gives 0.75.
        param.setCompressionQuality(quality / 100f);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(rgb, null, null), param);
        writer.dispose();
        ios.close();
    }
}
