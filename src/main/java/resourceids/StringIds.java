/*
 * Two int constants for text entries, each set once when the class initializes.
 */
package resourceids;

public final class StringIds {

    public static final int text1;
    public static final int text2;

    static  {
        text1 = 2131100438;
        text2 = 2131100439;
    }
}
