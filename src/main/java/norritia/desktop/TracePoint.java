/*
 * Extends BasicTracePoint with a time value, a pressure and a sequence number for one sampled
 * point.
 */
package norritia.desktop;

import norritia.BasicTracePoint;

import java.awt.Point;

class TracePoint extends BasicTracePoint {
	int timer;
	public int Pressure; 
	public int  SequenceNo;

	TracePoint() {
		mouseStatus=false;
	}
	TracePoint(Point thePoint, boolean flag,long thisTime,int pressure,int sequenceno) {
		super(thePoint,flag);
		x = thePoint.x;
		y = thePoint.y;
		// Keeps the absolute value of thisTime after it is narrowed to int, so only its low 32
		// bits count.
		timer=Math.abs((int)thisTime);
		mouseStatus = flag;
		Pressure=pressure;
		SequenceNo=sequenceno;

	}
	/**
	 * Shows only the position and mouse flag; pressure, sequence number and timer are left out.
	 */
	public String toString() {
	  return "x:"+x+",y:"+y+","+mouseStatus;
	}
}
