/*
 * Gathers dimension resource ids. Numbered, non-final fields hold literal ids whose names spell
 * the value in hex. Final fields copy R.dimen entries under readable names. The fields hold ids
 * only, so a size in pixels comes from resolving one through Android's Resources, for example with
 * getDimensionPixelSize.
 */
package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class DimenIds {
    /**
     * 0x7f07007b is 2131165307, which matches the literal. The numbered fields here share the
     * 0x7f07 prefix and are listed in ascending order from here to the end of the run.
     */
    public static int res_7f07007b = 2131165307;
    public static int res_7f0700e2 = 2131165410;
    public static int res_7f0700e4 = 2131165412;
    public static int res_7f0700e5 = 2131165413;
    public static int res_7f0700e6 = 2131165414;
    public static int res_7f0700e7 = 2131165415;
    public static int res_7f0700e8 = 2131165416;
    public static int res_7f0700e9 = 2131165417;
    public static int res_7f0700eb = 2131165419;
    public static int res_7f0700ec = 2131165420;
    public static int res_7f0700ed = 2131165421;
    public static int res_7f0700ee = 2131165422;
    public static int res_7f0700ef = 2131165423;
    public static int res_7f0700f4 = 2131165428;
    public static int res_7f0700f5 = 2131165429;
    public static int res_7f0700f8 = 2131165432;
    public static int res_7f0700f9 = 2131165433;
    public static int res_7f070104 = 2131165444;
    public static int res_7f070108 = 2131165448;
    /**
     * These fields are not final, so any code may reassign them at run time, and every later
     * reader then sees the new number. For the same reason they cannot serve as switch case
     * labels.
     */
    public static int res_7f070387 = 2131166087;
    public static int res_7f070394 = 2131166100;
    public static int res_7f07039a = 2131166106;
    public static int res_7f0703b0 = 2131166128;
    public static int res_7f0703b4 = 2131166132;
    public static int res_7f0703b5 = 2131166133;
    /**
     * Last numbered entry: 0x7f0703b6 works out to 2131166134, the 0x7f070000 base (2131165184)
     * plus 950.
     */
    public static int res_7f0703b6 = 2131166134;

    /** Named resources, as the code reads them. */
    public static final int clear_icon_padding = R.dimen.clear_icon_padding;
    /**
     * The aliases keep the R.dimen names as written. Because each one reads R directly, renaming
     * or removing a dimension resource stops this class from compiling.
     */
    public static final int guideCellInsetVertical = R.dimen.guideCellInsetVertical;
    public static final int guideCellPaddingEnd = R.dimen.guideCellPaddingEnd;
    public static final int guideCellPaddingStart = R.dimen.guideCellPaddingStart;
    public static final int guideColumnWidth = R.dimen.guideColumnWidth;
    public static final int guideEdgeSlop = R.dimen.guideEdgeSlop;
    public static final int guideIconBaselineOffset = R.dimen.guideIconBaselineOffset;
    public static final int guideIconGap = R.dimen.guideIconGap;
    public static final int guideIconPadding = R.dimen.guideIconPadding;
    public static final int guideNowIconPadding = R.dimen.guideNowIconPadding;
    public static final int guideNowLineWidth = R.dimen.guideNowLineWidth;
    public static final int guidePopupItemHeight = R.dimen.guidePopupItemHeight;
    public static final int guidePopupWidth = R.dimen.guidePopupWidth;
    public static final int guideRowGap = R.dimen.guideRowGap;
    public static final int guideRowHeight = R.dimen.guideRowHeight;
    public static final int guideTouchSlop = R.dimen.guideTouchSlop;
    public static final int large_dimen = R.dimen.large_dimen;
    public static final int list_elevation = R.dimen.list_elevation;
    public static final int logoHeight = R.dimen.logoHeight;
    public static final int min_code_spacing = R.dimen.min_code_spacing;
    public static final int small_dimen = R.dimen.small_dimen;
}
