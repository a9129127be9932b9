/*
 * The UTF-8 charset, as kotlin-stdlib gives it.
 */
package g;

import kotlin.text.Charsets;

import java.nio.charset.Charset;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
}
