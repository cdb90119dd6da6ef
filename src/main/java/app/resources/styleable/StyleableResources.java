/*
 * Groups of attribute resource IDs held in public static int arrays, plus an index field that is
 * zero until something sets it. themeStyleable and compatStyleable share their first value, and
 * two of themeStyleable's values equal firstAttrId and secondAttrId in AttrResources.
 */
package app.resources.styleable;

public abstract class StyleableResources {
    public static int defaultIndex;

    public static int[] themeStyleable = {16843173, 16843551, 16844359, 2130968632, 2130969275};
    public static int[] toolbarStyleable = {2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169,
            2130969170};
    public static int[] viewStyleable = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969162, 2130969171,
            2130969172, 2130969173, 2130969943};
    public static int[] textStyleable = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] compatStyleable = {16843173, 16844052};
    public static int[] chipStyleable = {2130969760};

}
