/*
 * Declares a receiver of byte arrays with a finishing call, an AWT Container and an ID string.
 */
package norritia;

import java.awt.Container;

public interface IGrabber {
	Container getContainer();
	void grabBytes(byte[] inputBytes);
	void finishGrab();
	String getDocID();
}
