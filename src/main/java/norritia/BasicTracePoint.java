/*
 * A java.awt.Point that also carries a mouse status flag, false by default.
 */
package norritia;

import java.awt.Point;

public class BasicTracePoint extends Point{
    public boolean mouseStatus;

    protected BasicTracePoint() {
        mouseStatus=false;
    }
    /**
     * Copies only x and y, so later changes to thePoint do not affect this point.
     */
    protected BasicTracePoint(Point thePoint, boolean flag) {
        x = thePoint.x;
        y = thePoint.y;
        mouseStatus = flag;
    }
}
