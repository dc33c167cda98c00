/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package norritia.desktop;

public class ValidationException extends Exception {
	
	public ValidationException() {
    super();
  }
 
  public ValidationException(String s ) {
    super( s );
  }
}
