/*
 * Resource IDs as public static int fields named by case and letter; the values are assigned at
 * class load and, as the fields are not final, any code can reassign them at runtime.
 */
package app.resources2;

public abstract class IdResources {
    /**
     * Upper A to G run consecutively from 2131361833 to 2131361839, directly after
     * resourceIdLowerZ.
     */
    public static int resourceIdUpperA = 2131361833;
    public static int resourceIdUpperB = 2131361834;
    public static int resourceIdUpperC = 2131361835;
    public static int resourceIdUpperD = 2131361836;
    public static int resourceIdUpperE = 2131361837;
    public static int resourceIdUpperF = 2131361838;
    public static int resourceIdUpperG = 2131361839;
    /**
     * Upper H to P form a second consecutive run, from 2131362506 to 2131362514.
     */
    public static int resourceIdUpperH = 2131362506;
    public static int resourceIdUpperI = 2131362507;
    public static int resourceIdUpperJ = 2131362508;
    public static int resourceIdUpperK = 2131362509;
    public static int resourceIdUpperL = 2131362510;
    public static int resourceIdUpperM = 2131362511;
    public static int resourceIdUpperN = 2131362512;
    public static int resourceIdUpperO = 2131362513;
    public static int resourceIdUpperP = 2131362514;
    /**
     * Upper Q to S continue from 2131362516, one past the value that would extend the H to P run,
     * up to 2131362518.
     */
    public static int resourceIdUpperQ = 2131362516;
    public static int resourceIdUpperR = 2131362517;
    public static int resourceIdUpperS = 2131362518;

    /**
     * Lower A to Z are 26 consecutive values from 2131361807 to 2131361832, all below every
     * upper-case value.
     */
    public static int resourceIdLowerA = 2131361807;
    public static int resourceIdLowerB = 2131361808;
    public static int resourceIdLowerC = 2131361809;
    public static int resourceIdLowerD = 2131361810;
    public static int resourceIdLowerE = 2131361811;
    public static int resourceIdLowerF = 2131361812;
    public static int resourceIdLowerG = 2131361813;
    public static int resourceIdLowerH = 2131361814;
    public static int resourceIdLowerI = 2131361815;
    public static int resourceIdLowerJ = 2131361816;
    public static int resourceIdLowerK = 2131361817;
    public static int resourceIdLowerL = 2131361818;
    public static int resourceIdLowerM = 2131361819;
    public static int resourceIdLowerN = 2131361820;
    public static int resourceIdLowerO = 2131361821;
    public static int resourceIdLowerP = 2131361822;
    public static int resourceIdLowerQ = 2131361823;
    public static int resourceIdLowerR = 2131361824;
    public static int resourceIdLowerS = 2131361825;
    public static int resourceIdLowerT = 2131361826;
    public static int resourceIdLowerU = 2131361827;
    public static int resourceIdLowerV = 2131361828;
    public static int resourceIdLowerW = 2131361829;
    public static int resourceIdLowerX = 2131361830;
    public static int resourceIdLowerY = 2131361831;
    public static int resourceIdLowerZ = 2131361832;

}
