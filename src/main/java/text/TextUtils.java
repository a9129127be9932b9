/*
 * Text checks for MainActivity's crash dialog, handed on to g.b_2.
 */
package text;

public final class TextUtils {

    public static boolean isBlank(String text) {
        return g.b_2.l(text);
    }

    public static String truncate(int count, String text) {
        return g.b_2.m(count, text);
    }
}
