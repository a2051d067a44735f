/*
 * Holds one integer id in a public static field that is not final.
 */
package app.res;

public abstract class StringIds {
     public static int appNameRes = 2131100574;
}
