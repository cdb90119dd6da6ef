package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class MenuIds {
    /**
     * Name equals value in hex: 0x7f0f0000 is 2131689472.
     */
    public static int res_7f0f0000 = 2131689472;
    public static int res_7f0f0001 = 2131689473;
    public static int res_7f0f0002 = 2131689474;

    /** Named resources, as the code reads them. */
    public static final int save = R.menu.save;
}
