/*
 * Public, mutable static ints and int arrays. defaultStyle has no initializer, so it starts at 0.
 */
package mileria;

public abstract class StyleableIds {
  public static int apiLevel18 = 18;
  
  public static int apiLevel20 = 20;
  
  public static int apiLevel23 = 23;
  
  public static int defaultStyle;
  
  /**
   * Holds 27 values in ascending order. Several also appear in attrsExtra, such as the last three.
   */
  public static int[] attrsAll=new int[] { 
      2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968772, 2130968775, 2130968776, 
      2130968777, 2130968778, 2130968782, 2130968787, 2130968790, 2130968791, 2130968792, 2130968794, 2130968795, 2130968796, 
      2130968797, 2130968798, 2130968799, 2130968800, 2130968802, 2130968803, 2130968804 };
  
  public static int[] attrsExtra=new int[] { 
      2130968769, 2130968772, 2130968775, 2130968776, 2130968782, 2130968784, 2130968785, 2130968786, 2130968788, 2130968790, 
      2130968791, 2130968792, 2130968793, 2130968794, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806 };
  
  /**
   * Arrays are shared by reference, so writing an element changes it for every user. attrsMinor
   * has 3 entries and attrsSubset has 6; the last entry of attrsSubset is also the last of
   * attrsExtra.
   */
  public static int[] attrsMinor=new int[] { 2130968779, 2130968783, 2130968789 };
  
  public static int[] attrsSubset=new int[] { 
      2130968770, 2130968771, 2130968773, 2130968774, 2130968781, 2130968806 };
}
