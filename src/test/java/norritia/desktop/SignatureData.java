package norritia.desktop;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds signature data as ../shared/signature-format.md lays it out: black ink, pen width 2,
 * x in two bytes and time in four; extended points on a 400 x 200 pad, on a pad of 2 x 1 inches
 * with device extents.
 */
class SignatureData {
    // an L from (40,40) over (160,40) to (160,160), and a line from (240,100) to (360,100)
    static final int[][] STROKES = { {40, 40, 0}, {40, 40, 1}, {160, 40, 1}, {160, 160, 1}, {160, 160, 0},
                                     {240, 100, 1}, {360, 100, 1}, {360, 100, 0} };

    // each point: {x, y, 1 pen down or 0 pen up}
    static byte[] build(int[][] points, boolean extPoints, boolean devExtents) {
        // Each trace point takes 7 bytes: x as a short, y as one byte, and time as an int.
        ByteBuffer trace = buffer(points.length * 7);
        // Head of 37 bytes, 16 bytes per point, then 4 trailing bytes that stay zero.
        ByteBuffer ext = buffer(37 + points.length * 16 + 4);
        // The leading int counts the head and points but not the trailing 4 bytes; the pad size
        // 400 x 200 follows, and the rest of the head stays zero.
        ext.putInt(37 + points.length * 16).putInt(400).putInt(200).position(37);
        int width = 0, height = 0;
        for (int i = 0; i < points.length; i++) {
            int[] p = points[i];
            // The top bit marks a pen-up point; the low bits hold the index, so pen-up point 0
            // becomes 0x80000000.
            int time = i | (p[2] == 1 ? 0 : 0x80000000);
            // y is kept in one byte, so only values up to 255 survive.
            trace.putShort((short) p[0]).put((byte) p[1]).putInt(time);
            ext.putShort((short) p[0]).putShort((short) p[1]).putInt(time).putInt(100).putInt(i);
            width = Math.max(width, p[0]);
            height = Math.max(height, p[1]);
        }
        ByteBuffer header = buffer(87);
        // Offsets 7 and 9 hold the largest x and y; offset 82 holds the trace length minus one, 55
        // for the 8 STROKES points.
        header.put(0, (byte) 2).putShort(7, (short) width).put(9, (byte) height).putInt(82, points.length * 7 - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(trace.array());
        out.write(0);
        // Text fields are separated by backspace characters and written in UTF-16LE.
        out.writeBytes("Ann\bClerk\bShop\bStreet 1\bfine\b\b1~Mouse\b".getBytes(StandardCharsets.UTF_16LE));
        if (extPoints) {
            out.writeBytes("EXTPOINTS ".getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(ext.array());
        }
        if (devExtents) {
            out.writeBytes("DEVEXTENTS ".getBytes(StandardCharsets.US_ASCII));
            // The int 16 is the byte count of the two doubles that follow, 2.0 and 1.0 inches.
            out.writeBytes(buffer(20).putInt(16).putDouble(2.0).putDouble(1.0).array());
        }
        return out.toByteArray();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
