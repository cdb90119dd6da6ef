package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class AnimIds {
    /**
     * Name and value agree in hex: 0x7f050008 is 2131034120.
     */
    public static int res_7f050008 = 2131034120;
}
