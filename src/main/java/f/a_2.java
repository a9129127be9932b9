/*
 * Null checks, null-safe equality and stream helpers used across app.core and app.compat. The
 * checks hand on to kotlin-stdlib's Intrinsics, which throw NullPointerException (or
 * UninitializedPropertyAccessException for i) naming the value.
 */
package f;

import app.compat.SuppressedMethods;

import kotlin.jvm.internal.Intrinsics;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public final class a_2 {

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(Object value, String parameter) {
        Intrinsics.checkNotNullParameter(value, parameter);
    }

    public static void i(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    // Closes after a failure; an error from closing is attached to the first one as suppressed.
    public static void f(Closeable closeable, Throwable failure) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            Method addSuppressed = SuppressedMethods.addSuppressedMethod;
            if (addSuppressed != null && failure != null) {
                try {
                    addSuppressed.invoke(failure, closeError);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void j(FileOutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }
}
