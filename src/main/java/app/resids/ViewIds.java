/*
 * Gathers view id resources. Numbered, non-final fields hold literal ids named after their hex
 * value, interleaved across ranges instead of sorted. Final fields copy R.id entries under
 * readable names, for lookups such as findViewById or for comparison with View.getId. Two of the
 * aliases, fragment_container and fragmentContainer, read the same R.id entry and so always hold
 * equal values.
 */
package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class ViewIds {
    /**
     * 0x7f0a0045 is 2131361861: the base 0x7f0a0000, which is 2131361792, plus 69.
     */
    public static int res_7f0a0045 = 2131361861;
    /**
     * 0x7f0a0185 adds 389 to the same base, giving 2131362181.
     */
    public static int res_7f0a0185 = 2131362181;
    /**
     * 0x7f0a02e7 adds 743, giving 2131362535. The lines that follow repeat this low, middle and
     * high pattern.
     */
    public static int res_7f0a02e7 = 2131362535;
    public static int res_7f0a006e = 2131361902;
    public static int res_7f0a0186 = 2131362182;
    public static int res_7f0a02e8 = 2131362536;
    public static int res_7f0a007e = 2131361918;
    public static int res_7f0a0188 = 2131362184;
    public static int res_7f0a02e9 = 2131362537;
    public static int res_7f0a007f = 2131361919;
    public static int res_7f0a0189 = 2131362185;
    public static int res_7f0a02ea = 2131362538;
    public static int res_7f0a0080 = 2131361920;
    public static int res_7f0a018a = 2131362186;
    public static int res_7f0a02eb = 2131362539;
    /**
     * 0x7f0a0081 is 2131361921, the base plus 129.
     */
    public static int res_7f0a0081 = 2131361921;
    public static int res_7f0a018b = 2131362187;
    public static int res_7f0a02ec = 2131362540;
    public static int res_7f0a0082 = 2131361922;
    public static int res_7f0a018c = 2131362188;
    public static int res_7f0a02ed = 2131362541;
    public static int res_7f0a0083 = 2131361923;
    public static int res_7f0a018d = 2131362189;
    public static int res_7f0a02ee = 2131362542;
    /**
     * Being non-final, these fields cannot be switch case labels, so code that branches on one
     * must compare with if.
     */
    public static int res_7f0a0085 = 2131361925;
    public static int res_7f0a018f = 2131362191;
    public static int res_7f0a02ef = 2131362543;
    public static int res_7f0a0086 = 2131361926;
    public static int res_7f0a0190 = 2131362192;
    public static int res_7f0a02f5 = 2131362549;
    public static int res_7f0a0087 = 2131361927;
    public static int res_7f0a0191 = 2131362193;
    public static int res_7f0a02f6 = 2131362550;
    /**
     * The numbered fields are independent literals, so sorting or regrouping them leaves every
     * value unchanged. Changing a literal without renaming its field breaks the rule that the name
     * spells the value in hex.
     */
    public static int res_7f0a0088 = 2131361928;
    public static int res_7f0a0192 = 2131362194;
    public static int res_7f0a02f7 = 2131362551;
    public static int res_7f0a0089 = 2131361929;
    public static int res_7f0a0193 = 2131362195;
    public static int res_7f0a02f8 = 2131362552;
    public static int res_7f0a008a = 2131361930;
    public static int res_7f0a01a0 = 2131362208;
    public static int res_7f0a02f9 = 2131362553;
    public static int res_7f0a008b = 2131361931;
    public static int res_7f0a01c0 = 2131362240;
    /**
     * 0x7f0a031b is 2131362587, the base plus 795.
     */
    public static int res_7f0a031b = 2131362587;
    public static int res_7f0a008c = 2131361932;
    public static int res_7f0a01c1 = 2131362241;
    public static int res_7f0a031d = 2131362589;
    /**
     * 0x7f0a00b5 is the base plus 181, giving 2131361973.
     */
    public static int res_7f0a00b5 = 2131361973;
    public static int res_7f0a01c2 = 2131362242;
    public static int res_7f0a031e = 2131362590;
    public static int res_7f0a00ea = 2131362026;
    public static int res_7f0a01c3 = 2131362243;
    public static int res_7f0a031f = 2131362591;
    public static int res_7f0a00eb = 2131362027;
    public static int res_7f0a01c4 = 2131362244;
    public static int res_7f0a0320 = 2131362592;
    public static int res_7f0a00ec = 2131362028;
    public static int res_7f0a01c5 = 2131362245;
    /**
     * 0x7f0a0322 is 2131362594, the base plus 802.
     */
    public static int res_7f0a0322 = 2131362594;
    public static int res_7f0a00ed = 2131362029;
    public static int res_7f0a01c6 = 2131362246;
    public static int res_7f0a0323 = 2131362595;
    public static int res_7f0a00ef = 2131362031;
    public static int res_7f0a01c7 = 2131362247;
    public static int res_7f0a0324 = 2131362596;
    /**
     * 0x7f0a0140 is 2131362112, the base plus 320.
     */
    public static int res_7f0a0140 = 2131362112;
    public static int res_7f0a01c8 = 2131362248;
    public static int res_7f0a0325 = 2131362597;
    public static int res_7f0a015b = 2131362139;
    public static int res_7f0a01c9 = 2131362249;
    /**
     * 0x7f0a032b is 2131362603, the base plus 811.
     */
    public static int res_7f0a032b = 2131362603;
    public static int res_7f0a015c = 2131362140;
    public static int res_7f0a01ca = 2131362250;
    public static int res_7f0a032c = 2131362604;
    public static int res_7f0a015d = 2131362141;
    public static int res_7f0a01cb = 2131362251;
    public static int res_7f0a032d = 2131362605;
    /**
     * From here the fields come in pairs instead of triples. Up to res_7f0a0168 and res_7f0a01d6,
     * the two names in each pair differ by 0x6e, so their values differ by 110; for example, 0x15e
     * is 350 and 0x1cc is 460.
     */
    public static int res_7f0a015e = 2131362142;
    public static int res_7f0a01cc = 2131362252;
    public static int res_7f0a015f = 2131362143;
    public static int res_7f0a01cd = 2131362253;
    public static int res_7f0a0160 = 2131362144;
    public static int res_7f0a01ce = 2131362254;
    public static int res_7f0a0161 = 2131362145;
    public static int res_7f0a01cf = 2131362255;
    public static int res_7f0a0162 = 2131362146;
    public static int res_7f0a01d0 = 2131362256;
    public static int res_7f0a0163 = 2131362147;
    public static int res_7f0a01d1 = 2131362257;
    public static int res_7f0a0164 = 2131362148;
    public static int res_7f0a01d2 = 2131362258;
    public static int res_7f0a0165 = 2131362149;
    public static int res_7f0a01d3 = 2131362259;
    public static int res_7f0a0166 = 2131362150;
    public static int res_7f0a01d4 = 2131362260;
    public static int res_7f0a0167 = 2131362151;
    public static int res_7f0a01d5 = 2131362261;
    public static int res_7f0a0168 = 2131362152;
    public static int res_7f0a01d6 = 2131362262;
    /**
     * 0x7f0a0169 is 2131362153 and its partner 0x7f0a025a is 2131362394, so the partner values now
     * come from a higher range.
     */
    public static int res_7f0a0169 = 2131362153;
    public static int res_7f0a025a = 2131362394;
    public static int res_7f0a016a = 2131362154;
    public static int res_7f0a025e = 2131362398;
    public static int res_7f0a016b = 2131362155;
    public static int res_7f0a025f = 2131362399;
    public static int res_7f0a016c = 2131362156;
    public static int res_7f0a0264 = 2131362404;
    public static int res_7f0a016d = 2131362157;
    public static int res_7f0a0265 = 2131362405;
    public static int res_7f0a016e = 2131362158;
    public static int res_7f0a0266 = 2131362406;
    public static int res_7f0a016f = 2131362159;
    /**
     * 0x7f0a0294 is 2131362452, the base plus 660.
     */
    public static int res_7f0a0294 = 2131362452;
    public static int res_7f0a0170 = 2131362160;
    public static int res_7f0a02df = 2131362527;
    public static int res_7f0a0171 = 2131362161;
    public static int res_7f0a02e0 = 2131362528;
    public static int res_7f0a0172 = 2131362162;
    public static int res_7f0a02e1 = 2131362529;
    public static int res_7f0a0173 = 2131362163;
    public static int res_7f0a02e2 = 2131362530;
    public static int res_7f0a0174 = 2131362164;
    public static int res_7f0a02e3 = 2131362531;
    public static int res_7f0a0175 = 2131362165;
    public static int res_7f0a02e4 = 2131362532;
    public static int res_7f0a0183 = 2131362179;
    public static int res_7f0a02e5 = 2131362533;
    public static int res_7f0a0184 = 2131362180;
    /**
     * Last numbered field: 0x7f0a02e6 gives 2131362534, one below res_7f0a02e7 near the top.
     */
    public static int res_7f0a02e6 = 2131362534;

    /** Named resources, as the code reads them. */
    public static final int button_email_auth = R.id.button_email_auth;
    /**
     * The aliases are final and read R.id directly, so a removed or renamed id in R stops this
     * class from compiling. All of them but fragmentContainer keep the R name as is.
     */
    public static final int button_facebook = R.id.button_facebook;
    public static final int button_google = R.id.button_google;
    public static final int button_request_new = R.id.button_request_new;
    public static final int button_reset = R.id.button_reset;
    public static final int button_update = R.id.button_update;
    /**
     * buttonCheckZipCode, editZipCode and textGreeting are camelCase in R itself, so they sit
     * among the snake_case names without a rename.
     */
    public static final int buttonCheckZipCode = R.id.buttonCheckZipCode;
    public static final int edit_code = R.id.edit_code;
    public static final int edit_confirm_password = R.id.edit_confirm_password;
    public static final int edit_email = R.id.edit_email;
    public static final int edit_password = R.id.edit_password;
    public static final int editZipCode = R.id.editZipCode;
    public static final int fragment_container = R.id.fragment_container;
    /**
     * This reads the same R.id.fragment_container as the line above, so either name can be used,
     * and a check against one matches the other.
     */
    public static final int fragmentContainer = R.id.fragment_container;
    public static final int image_error = R.id.image_error;
    public static final int image_logo = R.id.image_logo;
    public static final int image_market = R.id.image_market;
    public static final int image_promo_link = R.id.image_promo_link;
    public static final int image_select = R.id.image_select;
    public static final int image_station_logo = R.id.image_station_logo;
    public static final int layout_description = R.id.layout_description;
    /**
     * menu_save is an item id under R.id, while the menu resource itself is MenuIds.save, read
     * from R.menu.
     */
    public static final int menu_save = R.id.menu_save;
    public static final int progress = R.id.progress;
    public static final int recycler_view_station = R.id.recycler_view_station;
    public static final int recycler_view_time = R.id.recycler_view_time;
    public static final int text_attributes = R.id.text_attributes;
    public static final int text_attributes_recording = R.id.text_attributes_recording;
    public static final int text_bottom_link = R.id.text_bottom_link;
    public static final int text_callsign = R.id.text_callsign;
    public static final int text_channel = R.id.text_channel;
    public static final int text_date = R.id.text_date;
    public static final int text_error_code = R.id.text_error_code;
    public static final int text_error_confirm_password = R.id.text_error_confirm_password;
    public static final int text_error_email = R.id.text_error_email;
    public static final int text_error_password = R.id.text_error_password;
    /**
     * text_greeting and textGreeting further down are separate R.id entries and so hold separate
     * ids.
     */
    public static final int text_greeting = R.id.text_greeting;
    public static final int text_time = R.id.text_time;
    public static final int text_title = R.id.text_title;
    public static final int text_upcoming_episodes = R.id.text_upcoming_episodes;
    public static final int text_warning = R.id.text_warning;
    public static final int textGreeting = R.id.textGreeting;
    public static final int view_gradient = R.id.view_gradient;
    public static final int view_guide = R.id.view_guide;
    /**
     * The alias list is ordered by name, ignoring case, and ends here.
     */
    public static final int view_watching_indicator = R.id.view_watching_indicator;
}
