/*
 * Installed with the handler it replaces, so the crash is recorded first and then handled as
 * before. The file in the app's files directory is opened without append, so it holds only the
 * most recent crash.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

// Writes the crashing thread's stack trace to a file, then hands the crash to the previous handler.
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogHandler(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.context = context;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread thread, Throwable th) {
        Context context = this.context;
        try {
            Intrinsics.checkNotNull(context);
            File file = new File(context.getApplicationContext().getFilesDir(), "ultimo_error.txt");
            String name = thread.getName();
            String stackTrace = Log.getStackTraceString(th);
            Intrinsics.checkNotNullExpressionValue(stackTrace, "getStackTraceString(...)");
            // The first line names the thread and the stack trace follows, e.g. "hilo: main" and
            // then the trace.
            String text = "hilo: " + name + "\n" + StringsKt.take(stackTrace, 6000);
            Charset charset = Charsets.UTF_8;
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(charset, "charset");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                FilesKt.writeTextImpl(fileOutputStream, text, charset);
            } catch (Throwable th2) {
                // On a write failure the stream and the error go to CloseableKt.closeFinally before
                // the error is rethrown, and the catch below absorbs it.
                CloseableKt.closeFinally(fileOutputStream, th2);
                throw th2;
            }
            fileOutputStream.close();
        } catch (Exception unused) {
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        // With no previous handler nothing more happens after logging; otherwise it gets the same
        // thread and throwable, so its usual handling still runs.
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
