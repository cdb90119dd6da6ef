package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class StyleIds {
    /**
     * Holds the same value as StyleableIds.styleableValues[0], 2130969731.
     */
    public static int res_7f040483 = 2130969731;

    /** Named resources, as the code reads them. */
    public static final int description_text = R.style.description_text;
}
