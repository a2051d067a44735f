/*
 * Holds fifteen integer ids in public static fields that are not final, so any code can reassign
 * them at runtime.
 */
package app.res;

public abstract class DrawableIds {
    /**
     * Values rise with the field number, from drawableRes1 up to drawableRes15.
     */
    public static int drawableRes1 = 2131230941;
    public static int drawableRes2 = 2131230959;
    public static int drawableRes3 = 2131230960;
    public static int drawableRes4 = 2131230961;
    public static int drawableRes5 = 2131230966;
    public static int drawableRes6 = 2131230969;
    public static int drawableRes7 = 2131230970;
    public static int drawableRes8 = 2131230971;
    public static int drawableRes9 = 2131230974;
    public static int drawableRes10 = 2131230975;
    public static int drawableRes11 = 2131231009;
    public static int drawableRes12 = 2131231064;
    public static int drawableRes13 = 2131231068;
    public static int drawableRes14 = 2131231069;
    public static int drawableRes15 = 2131231162;
}
