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
 * Writes an AWT Image to a stream as a GIF, all in the constructor. The GIF writer of
 * javax.imageio builds the palette.
 */
class ImageToGif {

    ImageToGif(Image image, OutputStream out, boolean interlaced) throws IOException {
        // The image must be fully loaded, since its sizes are -1 until known and BufferedImage
        // refuses them. Drawing onto TYPE_INT_RGB drops alpha, so transparent pixels come out
        // black.
        BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = rgb.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // The GIF writer interlaces in the default progressive mode.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(rgb, null, null), param);
        writer.dispose();
        // Closing flushes the cached bytes to out; out itself stays open.
        ios.close();
    }
}
