package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class BoolIds {
    /**
     * Suffix equals value in hex: 0x7f1301d5 is 2131952085.
     */
    public static int res_7f1301d5 = 2131952085;
    public static int res_7f1301db = 2131952091;

    /** Named resources, as the code reads them. */
    public static final int guideCellText = R.style.guideCellText;
    public static final int isTablet = R.bool.isTablet;
}
