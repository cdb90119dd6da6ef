package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class TransitionIds {
    /**
     * Suffix equals value in hex: 0x7f0b000d is 2131427341.
     */
    public static int res_7f0b000d = 2131427341;
    public static int res_7f0b000e = 2131427342;
}
