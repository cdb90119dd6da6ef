/*
 * A checked exception whose only content is the exception passed in as its cause.
 */
package mileria;

public final class WrappedException extends Exception {
  public WrappedException(Exception exception) { super(exception); }
}
