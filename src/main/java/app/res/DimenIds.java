/*
 * Holds three integer ids in public static fields that are not final, so any code can reassign
 * them.
 */
package app.res;

public abstract class DimenIds {
    public static int dimenRes1 = 2131165334;
    public static int dimenRes2 = 2131165485;
    public static int dimenRes3 = 2131166422;
}
