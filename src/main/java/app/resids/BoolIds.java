package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class BoolIds {
    /**
     * Suffix equals value in hex: 0x7f1301d5 is 2131952085.
     */
    public static int res_7f1301d5 = 2131952085;
    public static int res_7f1301db = 2131952091;
}
