/*
 * Collects color resource ids in two forms: numbered fields that hold literal ids, each named
 * after the hex form of its value, and final aliases that copy the matching R.color entries so
 * callers can name a color.
 */
package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class ColorIds {
    /**
     * Check of the naming: 0x7f06001d is 2131099677, the value stored here. Each numbered field in
     * this class begins with 0x7f06.
     */
    public static int res_7f06001d = 2131099677;
    public static int res_7f06004a = 2131099722;
    public static int res_7f06004b = 2131099723;
    public static int res_7f060093 = 2131099795;
    public static int res_7f06009a = 2131099802;
    public static int res_7f06031e = 2131100446;
    public static int res_7f060328 = 2131100456;
    public static int res_7f060342 = 2131100482;
    public static int res_7f060344 = 2131100484;
    public static int res_7f06034b = 2131100491;

    /** Named resources, as the code reads them. */
    public static final int guideNowLine = R.color.guideNowLine;
    public static final int guideRecordingLabelIcon = R.color.guideRecordingLabelIcon;
    public static final int highlight_text = R.color.highlight_text;
    public static final int live = R.color.live;
    public static final int startup_background = R.color.startup_background;
    public static final int toolbar = R.color.toolbar;
}
