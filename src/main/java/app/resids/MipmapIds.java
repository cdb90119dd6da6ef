package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class MipmapIds {
    /**
     * 0x7f100000 is 2131755008, and the low part is zero.
     */
    public static int res_7f100000 = 2131755008;

    /** Named resources, as the code reads them. */
    public static final int resLa = R.mipmap.ic_launcher;
}
