package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class StyleIds {
    /**
     * Holds the same value as StyleableIds.styleableValues[0], 2130969731.
     */
    public static int res_7f040483 = 2130969731;
}
