/*
 * Thirteen public static ints with fixed initial values. None is final, so any code can reassign
 * one at runtime, and every later reader sees the new value.
 */
package mileria;

public abstract class DrawableIds {
  public static int drawableIdA = 2131230887;
  
  public static int drawableIdB = 2131230888;
  
  public static int drawableIdC = 2131230889;
  
  public static int drawableIdD = 2131230890;
  
  public static int drawableIdE = 2131230892;
  
  public static int drawableIdF = 2131230893;
  
  public static int drawableIdG = 2131230894;
  
  public static int drawableIdH = 2131230895;
  
  public static int drawableIdI = 2131230896;
  
  public static int drawableIdJ = 2131230897;
  
  public static int drawableIdK = 2131230898;
  
  public static int drawableIdL = 2131230899;
  
  public static int drawableIdM = 2131230900;
}
