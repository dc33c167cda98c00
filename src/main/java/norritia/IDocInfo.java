/*
 * Declares a source that is handed an IGrabber and reports a version byte and ID string.
 */
package norritia;

public interface IDocInfo {
	void feedGrabber(IGrabber grabber);
	byte getVersion();
	 String  getDocID();
}
