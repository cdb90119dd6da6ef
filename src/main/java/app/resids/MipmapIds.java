package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class MipmapIds {
    /**
     * 0x7f100000 is 2131755008, and the low part is zero.
     */
    public static int res_7f100000 = 2131755008;
}
