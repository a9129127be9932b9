/*
 * Done once at class initialization and kept in a static final field, so callers read the result
 * without repeating the reflective scan.
 */
package app.compat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

// Throwable.addSuppressed(Throwable) looked up by reflection; null when the runtime does not have it.
public abstract class SuppressedMethods {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);
        Method found = null;
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                Object onlyParameter = null;
                // Methods with any other number of parameters leave this null, so the Throwable
                // comparison below fails for them.
                if (parameterTypes.length == 1) {
                    onlyParameter = parameterTypes[0];
                }
                if (Intrinsics.areEqual(onlyParameter, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }
        addSuppressedMethod = found;
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
