package app.resids;

/** Resource identifiers, named after their numeric values. */
public abstract class XmlIds {
    /**
     * Suffix equals value in hex: 0x7f110003 is 2131820547.
     */
    public static int res_7f110003 = 2131820547;
    public static int res_7f110004 = 2131820548;
    public static int res_7f110005 = 2131820549;
}
