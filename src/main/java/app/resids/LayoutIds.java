/*
 * Holds layout resource ids in two forms: first numbered literal ids named after their hex value,
 * then final aliases that copy R.layout entries under readable names.
 */
package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class LayoutIds {
    /**
     * 0x7f0d001c is 2131558428. The numbered fields are in ascending order, from 0x7f0d001c up to
     * 0x7f0d00c0.
     */
    public static int res_7f0d001c = 2131558428;
    public static int res_7f0d001d = 2131558429;
    public static int res_7f0d0036 = 2131558454;
    public static int res_7f0d0043 = 2131558467;
    public static int res_7f0d0044 = 2131558468;
    public static int res_7f0d0045 = 2131558469;
    public static int res_7f0d0046 = 2131558470;
    public static int res_7f0d0047 = 2131558471;
    public static int res_7f0d0048 = 2131558472;
    public static int res_7f0d0049 = 2131558473;
    public static int res_7f0d004a = 2131558474;
    public static int res_7f0d004b = 2131558475;
    public static int res_7f0d004d = 2131558477;
    public static int res_7f0d004e = 2131558478;
    public static int res_7f0d004f = 2131558479;
    public static int res_7f0d0050 = 2131558480;
    public static int res_7f0d0051 = 2131558481;
    public static int res_7f0d0053 = 2131558483;
    public static int res_7f0d0054 = 2131558484;
    /**
     * 0x7f0d00bb is 2131558587, which is the base 0x7f0d0000 (2131558400) plus 0xbb, that is 187.
     */
    public static int res_7f0d00bb = 2131558587;
    public static int res_7f0d00bc = 2131558588;
    public static int res_7f0d00bd = 2131558589;
    public static int res_7f0d00be = 2131558590;
    public static int res_7f0d00bf = 2131558591;
    public static int res_7f0d00c0 = 2131558592;

    /** Named resources, as the code reads them. */
    public static final int activity_splash = R.layout.activity_splash;
    /**
     * Each alias reads R directly, so renaming or removing the named layout resource breaks
     * compilation of this class.
     */
    public static final int fragment_channel_selection = R.layout.fragment_channel_selection;
    public static final int fragment_guide = R.layout.fragment_guide;
    public static final int fragment_password_reset = R.layout.fragment_password_reset;
    public static final int fragment_sign_in = R.layout.fragment_sign_in;
    /**
     * fragmentZipCode reads R.layout.fragment_zip_code and guidePopupList reads
     * R.layout.guide_popup_list. The other aliases keep the resource's own name.
     */
    public static final int fragmentZipCode = R.layout.fragment_zip_code;
    public static final int guidePopupList = R.layout.guide_popup_list;
    public static final int item_channel_selection = R.layout.item_channel_selection;
    public static final int item_guide_station = R.layout.item_guide_station;
    public static final int item_guide_time = R.layout.item_guide_time;
    public static final int view_program_info = R.layout.view_program_info;
}
