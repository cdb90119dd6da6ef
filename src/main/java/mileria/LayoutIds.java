/*
 * Two public, non-final static ints with fixed initial values.
 */
package mileria;

public abstract class LayoutIds {
  public static int layoutIdA = 2131361947;
  
  public static int layoutIdB = 2131361948;
}
