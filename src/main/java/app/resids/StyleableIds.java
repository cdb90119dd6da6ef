package app.resids;

/** Styleable attribute arrays and their indices. */
public abstract class StyleableIds {
    /**
     * Its only element, 2130969731, is 0x7f040483, the same value as StyleIds.res_7f040483.
     */
    public static int[] styleableValues = new int[]{2130969731};
    /**
     * Index 0 selects the sole entry of styleableValues. Any other index is out of bounds.
     */
    public static int value = 0;
}
