/*
 * Three attribute resource IDs; the first two also appear in themeStyleable.
 */
package app.resources2;

public abstract class AttrResources {
    public static int firstAttrId          = 2130968632;
    public static int secondAttrId         = 2130969275;
    public static int thirdAttrId          = 2130969526;
}
