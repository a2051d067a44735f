/*
 * Holds fifteen integer ids in public static fields that are not final, so any code can reassign
 * them.
 */
package app.res;

public abstract class LayoutIds {
    /**
     * Values rise with the field number, from layoutRes1 up to layoutRes15.
     */
    public static int layoutRes1 = 2131558444;
    public static int layoutRes2 = 2131558450;
    public static int layoutRes3 = 2131558472;
    public static int layoutRes4 = 2131558483;
    public static int layoutRes5 = 2131558571;
    public static int layoutRes6 = 2131558572;
    public static int layoutRes7 = 2131558574;
    public static int layoutRes8 = 2131558575;
    public static int layoutRes9 = 2131558576;
    public static int layoutRes10 = 2131558577;
    public static int layoutRes11 = 2131558578;
    public static int layoutRes12 = 2131558582;
    public static int layoutRes13 = 2131558589;
    public static int layoutRes14 = 2131558773;
    public static int layoutRes15 = 2131558803;
}
