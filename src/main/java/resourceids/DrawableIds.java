/*
 * Holds three drawable identifiers as int constants, assigned once in a static initializer.
 */
package resourceids;

public final class DrawableIds {


    public static final int icon1;

    public static final int icon2;

    public static final int icon3;

    static {
        icon1  = 2130903085;
        icon2 = 2130903604;
        icon3 = 2130903805;
    }
}
