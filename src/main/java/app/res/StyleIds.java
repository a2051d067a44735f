/*
 * Holds one integer id in a public static field that is not final.
 */
package app.res;

public abstract class StyleIds {
    public static int styleRes = 2132018545;
}
