/*
 * Holds one mutable static int, assigned once by a static initializer when the class loads.
 */
package mileria;

public abstract class AnimIds {
  public static int boolIdA;
  
  static {
    boolIdA = 2131951901;
  }
}
