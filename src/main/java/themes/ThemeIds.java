/*
 * Holds one theme identifier as a constant, set in a static initializer.
 */
package themes;

public final class ThemeIds {

    public static final int appTheme;

    static {
        appTheme = 2131821580;
    }
}
