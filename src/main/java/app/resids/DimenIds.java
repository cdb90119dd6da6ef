package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class DimenIds {
    /**
     * The hex suffix equals the value: 0x7f07007b is 2131165307. Gaps in the sequence, such as the
     * missing 0x7f0700ea, are simply absent from this class.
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
     * A name describes only the number it holds. If a value changes, the name no longer matches
     * unless it is renamed too.
     */
    public static int res_7f070387 = 2131166087;
    public static int res_7f070394 = 2131166100;
    public static int res_7f07039a = 2131166106;
    public static int res_7f0703b0 = 2131166128;
    public static int res_7f0703b4 = 2131166132;
    public static int res_7f0703b5 = 2131166133;
    /**
     * These fields are mutable statics and are not compile-time constants, so they cannot be used
     * as switch case labels.
     */
    public static int res_7f0703b6 = 2131166134;
}
