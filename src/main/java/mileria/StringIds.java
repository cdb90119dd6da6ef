/*
 * Thirteen public, non-final static ints with fixed initial values in ascending order. Because
 * none is final, an assignment anywhere changes what every later reader gets.
 */
package mileria;

public abstract class StringIds {
  public static int stringIdA = 2131886159;
  
  public static int stringIdB = 2131886163;
  
  public static int stringIdC = 2131886173;
  
  public static int stringIdD = 2131886174;
  
  public static int stringIdE = 2131886175;
  
  public static int stringIdF = 2131886185;
  
  public static int stringIdG = 2131886186;
  
  public static int stringIdH = 2131886187;
  
  public static int stringIdI = 2131886188;
  
  public static int stringIdJ = 2131886189;
  
  public static int stringIdK = 2131886191;
  
  public static int stringIdL = 2131886192;
  
  public static int stringIdM = 2131886194;
}
