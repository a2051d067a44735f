/*
 * Holds two integer ids in public static fields that are not final, so any code can reassign them.
 */
package app.res;

public abstract class ColorIds {
    public static int colorRes1 = 2131689472;
    public static int colorRes2 = 2131689485;
}
