package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class AttrIds {
    /**
     * Each field name is the value in hex: 0x7f030003 is 2130903043.
     */
    public static int res_7f030003 = 2130903043;
    public static int res_7f030004 = 2130903044;
}
