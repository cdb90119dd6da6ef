/*
 * Gathers string resource ids in two groups. The numbered fields hold literal ids, each named
 * after its value in hex. They are not final, so any code can overwrite one, and the new value
 * then holds for the whole process. The final fields copy R.string entries under readable names.
 * Every value is an id rather than text, so the words themselves come only from resolving the id,
 * for example through getString on a Context or Resources.
 */
package app.resids;

import com.fenneren.btv.R;

/** Resource identifiers, named after their numeric values. */
public abstract class StringIds {
    /**
     * 0x7f12001b is 2131886107, which is the base 0x7f120000 (2131886080) plus 27.
     */
    public static int res_7f12001b = 2131886107;
    /**
     * 0x7f120186 is 2131886080 plus 390, giving 2131886470.
     */
    public static int res_7f120186 = 2131886470;
    /**
     * 0x7f1201d8 is 2131886080 plus 472, giving 2131886552.
     */
    public static int res_7f1201d8 = 2131886552;
    /**
     * The numbered fields are interleaved rather than sorted by value. Each one is an independent
     * literal, so the order of declaration changes nothing.
     */
    public static int res_7f12001c = 2131886108;
    public static int res_7f120187 = 2131886471;
    public static int res_7f1201d9 = 2131886553;
    public static int res_7f12001d = 2131886109;
    public static int res_7f120188 = 2131886472;
    public static int res_7f1201da = 2131886554;
    public static int res_7f12001e = 2131886110;
    public static int res_7f120189 = 2131886473;
    public static int res_7f1201db = 2131886555;
    public static int res_7f12001f = 2131886111;
    public static int res_7f12018b = 2131886475;
    public static int res_7f1201e0 = 2131886560;
    public static int res_7f120020 = 2131886112;
    public static int res_7f12018c = 2131886476;
    public static int res_7f1201e1 = 2131886561;
    public static int res_7f120021 = 2131886113;
    public static int res_7f12018d = 2131886477;
    public static int res_7f1201e2 = 2131886562;
    public static int res_7f120022 = 2131886114;
    public static int res_7f12018f = 2131886479;
    public static int res_7f1201e3 = 2131886563;
    public static int res_7f120023 = 2131886115;
    public static int res_7f12019d = 2131886493;
    public static int res_7f1201e4 = 2131886564;
    public static int res_7f120024 = 2131886116;
    public static int res_7f12019e = 2131886494;
    public static int res_7f1201e5 = 2131886565;
    /**
     * From here the fields alternate between two ranges: low ones such as 0x7f120025, and higher
     * ones such as 0x7f1201a1, which is 2131886497.
     */
    public static int res_7f120025 = 2131886117;
    public static int res_7f1201a1 = 2131886497;
    public static int res_7f120027 = 2131886119;
    public static int res_7f1201a3 = 2131886499;
    public static int res_7f120028 = 2131886120;
    public static int res_7f1201a5 = 2131886501;
    /**
     * 0x7f120029 is 2131886121, the base plus 41.
     */
    public static int res_7f120029 = 2131886121;
    public static int res_7f1201a7 = 2131886503;
    public static int res_7f12002a = 2131886122;
    public static int res_7f1201ac = 2131886508;
    public static int res_7f12002b = 2131886123;
    public static int res_7f1201ad = 2131886509;
    public static int res_7f12002c = 2131886124;
    public static int res_7f1201ae = 2131886510;
    public static int res_7f12002d = 2131886125;
    public static int res_7f1201af = 2131886511;
    public static int res_7f12002e = 2131886126;
    public static int res_7f1201b0 = 2131886512;
    public static int res_7f12002f = 2131886127;
    public static int res_7f1201b1 = 2131886513;
    public static int res_7f120030 = 2131886128;
    public static int res_7f1201b2 = 2131886514;
    public static int res_7f120031 = 2131886129;
    public static int res_7f1201b5 = 2131886517;
    public static int res_7f120032 = 2131886130;
    public static int res_7f1201b6 = 2131886518;
    /**
     * Each hex name is fixed text, so changing a value on its own would leave the name and the
     * number out of step. Change both together.
     */
    public static int res_7f120033 = 2131886131;
    public static int res_7f1201b7 = 2131886519;
    public static int res_7f120034 = 2131886132;
    public static int res_7f1201b8 = 2131886520;
    public static int res_7f120035 = 2131886133;
    public static int res_7f1201b9 = 2131886521;
    public static int res_7f120036 = 2131886134;
    public static int res_7f1201ba = 2131886522;
    public static int res_7f120037 = 2131886135;
    public static int res_7f1201bb = 2131886523;
    public static int res_7f120038 = 2131886136;
    public static int res_7f1201bc = 2131886524;
    public static int res_7f120039 = 2131886137;
    public static int res_7f1201be = 2131886526;
    /**
     * 0x7f12003c is 2131886140, and 0x7f12004c two lines down is 2131886156. A step of 0x10 in the
     * name is therefore a step of 16 in the value.
     */
    public static int res_7f12003c = 2131886140;
    public static int res_7f1201bf = 2131886527;
    public static int res_7f12004c = 2131886156;
    public static int res_7f1201c0 = 2131886528;
    /**
     * 0x7f120092 resolves to 2131886226, the base plus 146.
     */
    public static int res_7f120092 = 2131886226;
    public static int res_7f1201c1 = 2131886529;
    /**
     * 0x7f120095 is 2131886229, three above the previous low-range value, just as 0x95 is three
     * above 0x92.
     */
    public static int res_7f120095 = 2131886229;
    public static int res_7f1201c2 = 2131886530;
    public static int res_7f120096 = 2131886230;
    public static int res_7f1201c3 = 2131886531;
    public static int res_7f120099 = 2131886233;
    public static int res_7f1201c4 = 2131886532;
    public static int res_7f12009c = 2131886236;
    public static int res_7f1201c6 = 2131886534;
    /**
     * 0x7f1200de is 2131886302, the base plus 222.
     */
    public static int res_7f1200de = 2131886302;
    public static int res_7f1201c7 = 2131886535;
    public static int res_7f1200e2 = 2131886306;
    public static int res_7f1201ca = 2131886538;
    public static int res_7f1200e5 = 2131886309;
    public static int res_7f1201cb = 2131886539;
    /**
     * 0x7f12010d is 2131886349: the base 2131886080 plus 269.
     */
    public static int res_7f12010d = 2131886349;
    public static int res_7f1201cc = 2131886540;
    public static int res_7f12010f = 2131886351;
    public static int res_7f1201cd = 2131886541;
    /**
     * 0x7f12016b is 2131886443. Compare it with res_7f1201ce on the next line, 2131886542, which
     * is 99 higher, just as 0x1ce minus 0x16b is 99.
     */
    public static int res_7f12016b = 2131886443;
    public static int res_7f1201ce = 2131886542;
    public static int res_7f12016c = 2131886444;
    public static int res_7f1201cf = 2131886543;
    /**
     * 0x7f120175 is 2131886453, the base plus 373.
     */
    public static int res_7f120175 = 2131886453;
    public static int res_7f1201d0 = 2131886544;
    public static int res_7f12017f = 2131886463;
    public static int res_7f1201d1 = 2131886545;
    public static int res_7f120180 = 2131886464;
    public static int res_7f1201d2 = 2131886546;
    public static int res_7f120181 = 2131886465;
    public static int res_7f1201d3 = 2131886547;
    public static int res_7f120182 = 2131886466;
    public static int res_7f1201d4 = 2131886548;
    public static int res_7f120183 = 2131886467;
    public static int res_7f1201d5 = 2131886549;
    public static int res_7f120184 = 2131886468;
    public static int res_7f1201d6 = 2131886550;
    public static int res_7f120185 = 2131886469;
    /**
     * Last numbered field: 0x7f1201d7 gives 2131886551, one below res_7f1201d8 near the top of the
     * list.
     */
    public static int res_7f1201d7 = 2131886551;

    /** Named resources, as the code reads them. */
    public static final int alert_location_prohibited = R.string.alert_location_prohibited;
    /**
     * The aliases keep the R.string names as they stand, including camelCase ones such as
     * amazonStoreError. A renamed or removed string in R stops this class from compiling.
     */
    public static final int alert_recording_load_failed = R.string.alert_recording_load_failed;
    public static final int alert_video_load_failed = R.string.alert_video_load_failed;
    public static final int amazonStoreError = R.string.amazonStoreError;
    public static final int authError = R.string.authError;
    public static final int browserError = R.string.browserError;
    public static final int cancel = R.string.cancel;
    public static final int channel_selection_title = R.string.channel_selection_title;
    public static final int code_sent = R.string.code_sent;
    public static final int confirm = R.string.confirm;
    public static final int connectionError = R.string.connectionError;
    public static final int contact_prompt = R.string.contact_prompt;
    public static final int contact_us = R.string.contact_us;
    /**
     * durationHours and durationMinutes are two separate ids, so each unit has its own string
     * entry.
     */
    public static final int durationHours = R.string.durationHours;
    public static final int durationMinutes = R.string.durationMinutes;
    public static final int episode_format = R.string.episode_format;
    public static final int error_authentication = R.string.error_authentication;
    public static final int error_connection = R.string.error_connection;
    public static final int error_empty_password = R.string.error_empty_password;
    public static final int error_invalid_email = R.string.error_invalid_email;
    public static final int error_lineup = R.string.error_lineup;
    public static final int error_password_length = R.string.error_password_length;
    public static final int forgot_password = R.string.forgot_password;
    /**
     * generic_error and genericError on the next line are distinct R.string entries, so choosing
     * one over the other selects a different resource.
     */
    public static final int generic_error = R.string.generic_error;
    public static final int genericError = R.string.genericError;
    public static final int go_back = R.string.go_back;
    public static final int greeting_default_name = R.string.greeting_default_name;
    public static final int greeting_with_name = R.string.greeting_with_name;
    public static final int invalid_code = R.string.invalid_code;
    public static final int invalid_email = R.string.invalid_email;
    public static final int invalid_password = R.string.invalid_password;
    public static final int invalidCredentials = R.string.invalidCredentials;
    public static final int limit_exceeded = R.string.limit_exceeded;
    /**
     * StringIds.live and ColorIds.live share a field name but read R.string.live and R.color.live,
     * which are two different resource types.
     */
    public static final int live = R.string.live;
    public static final int more_solrarel_format = R.string.more_solrarel_format;
    public static final int movie = R.string.movie;
    public static final int no_account_prompt = R.string.no_account_prompt;
    public static final int no_connection = R.string.no_connection;
    public static final int noThanks = R.string.noThanks;
    public static final int number_label = R.string.number_label;
    public static final int ok = R.string.ok;
    public static final int password_mismatch = R.string.password_mismatch;
    public static final int password_updated_message = R.string.password_updated_message;
    public static final int password_updated_title = R.string.password_updated_title;
    public static final int playStoreError = R.string.playStoreError;
    /**
     * recording_cancelled and recording_cancelled_message are separate entries, so each can be
     * looked up on its own.
     */
    public static final int recording_cancelled = R.string.recording_cancelled;
    public static final int recording_cancelled_message = R.string.recording_cancelled_message;
    public static final int recordingEpisodeUppercase = R.string.recordingEpisodeUppercase;
    public static final int recordingSeriesUppercase = R.string.recordingSeriesUppercase;
    public static final int recordingUppercase = R.string.recordingUppercase;
    public static final int requestZipCode = R.string.requestZipCode;
    public static final int resUN = R.string.resUN;
    public static final int resUT = R.string.resUT;
    public static final int retry = R.string.retry;
    public static final int season_format = R.string.season_format;
    /**
     * sign_in and signInLink, two lines down, are distinct R.string names and therefore two
     * resources.
     */
    public static final int sign_in = R.string.sign_in;
    public static final int sign_up = R.string.sign_up;
    public static final int signInLink = R.string.signInLink;
    public static final int slash = R.string.slash;
    public static final int social_user_message = R.string.social_user_message;
    public static final int terms_of_use = R.string.terms_of_use;
    public static final int terms_prefix = R.string.terms_prefix;
    public static final int terms_suffix = R.string.terms_suffix;
    public static final int timeRange = R.string.timeRange;
    public static final int today = R.string.today;
    public static final int update_required = R.string.update_required;
    public static final int user_not_found = R.string.user_not_found;
    public static final int watching_station_excluded = R.string.watching_station_excluded;
    public static final int zipCodeGreeting = R.string.zipCodeGreeting;
    /**
     * The alias list ends here. It is ordered by name, ignoring case, not by id value.
     */
    public static final int zipCodeNotAvailable = R.string.zipCodeNotAvailable;
}
