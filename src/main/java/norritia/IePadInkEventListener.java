/*
 * Callback that receives one sample as x, y, pressure and sequence number ints.
 */
package norritia;

public  interface IePadInkEventListener {
	 void onHandleData(int eventX,int eventY,int Pressure,int SequenceNo); 
}
