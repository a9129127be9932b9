/*
 * String helpers handed on to kotlin-stdlib: l tells a blank string, m keeps the first n
 * characters.
 */
package g;

import kotlin.text.StringsKt;

public final class b_2 {

    public static boolean l(String text) {
        return StringsKt.isBlank(text);
    }

    public static String m(int count, String text) {
        return StringsKt.take(text, count);
    }
}
