/*
 * Holds drawable resource ids. Numbered fields store literal ids whose names are the hex form of
 * their value. Final aliases copy R.drawable entries, some of them under a camelCase name for a
 * snake_case resource.
 */
package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class DrawableIds {
    /**
     * 0x7f0801ec equals 2131231212. The numbered fields here all start with 0x7f08 and are listed
     * in ascending order.
     */
    public static int res_7f0801ec = 2131231212;
    public static int res_7f0801ef = 2131231215;
    public static int res_7f0801f6 = 2131231222;
    public static int res_7f0801f7 = 2131231223;
    public static int res_7f0801fc = 2131231228;
    public static int res_7f0801fd = 2131231229;
    public static int res_7f080202 = 2131231234;
    public static int res_7f080203 = 2131231235;
    public static int res_7f080204 = 2131231236;
    public static int res_7f080205 = 2131231237;
    public static int res_7f080206 = 2131231238;
    public static int res_7f080207 = 2131231239;
    public static int res_7f080208 = 2131231240;
    public static int res_7f080209 = 2131231241;
    public static int res_7f08020a = 2131231242;
    public static int res_7f08020b = 2131231243;
    public static int res_7f08020e = 2131231246;
    public static int res_7f080210 = 2131231248;
    public static int res_7f080211 = 2131231249;
    public static int res_7f080213 = 2131231251;
    public static int res_7f080214 = 2131231252;
    public static int res_7f080215 = 2131231253;
    public static int res_7f080218 = 2131231256;
    public static int res_7f080219 = 2131231257;
    public static int res_7f08021b = 2131231259;
    public static int res_7f08021c = 2131231260;
    public static int res_7f080220 = 2131231264;
    public static int res_7f080221 = 2131231265;
    public static int res_7f080222 = 2131231266;
    public static int res_7f080223 = 2131231267;
    /**
     * 0x7f0802b7 is 2131231415, which is the base 0x7f080000 (2131230720) plus 0x2b7, that is 695.
     */
    public static int res_7f0802b7 = 2131231415;
    public static int res_7f0802bd = 2131231421;
    /**
     * Final numbered entry: 0x7f0802be gives 2131231422.
     */
    public static int res_7f0802be = 2131231422;

    /** Named resources, as the code reads them. */
    public static final int defaultLogo = R.drawable.default_logo;
    /**
     * A field name need not match its resource name. defaultSplash reads R.drawable.default_splash
     * and guideCellBackground reads R.drawable.guide_cell_background, so search R by the
     * right-hand side.
     */
    public static final int defaultSplash = R.drawable.default_splash;
    public static final int guideCellBackground = R.drawable.guide_cell_background;
    public static final int guideRecording = R.drawable.guide_recording;
    public static final int guideRecordingSeries = R.drawable.guide_recording_series;
    /**
     * From here to the end, the field names equal the R.drawable names, such as ic_clear.
     */
    public static final int ic_clear = R.drawable.ic_clear;
    public static final int list_divider = R.drawable.list_divider;
    public static final int logo_placeholder = R.drawable.logo_placeholder;
    public static final int market_placeholder = R.drawable.market_placeholder;
    public static final int selected_check = R.drawable.selected_check;
}
