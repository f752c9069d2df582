/*
 * Wraps continuations so that their resumes go through the TaskDispatcher found in their context,
 * and provides small byte I/O helpers. intercepted looks up the dispatcher under
 * TaskDispatcher.companion and wraps the continuation in Dispatched. Dispatched forwards every
 * resumeWith to SystemBarController.dispatchResume, which either posts the delegate's resume to
 * that dispatcher or runs it inline.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** Continuation interception and small I/O helpers. */
public final class Interceptors {
    /** The continuation, wrapped to resume through its context's TaskDispatcher if it has one. */
    public static Resumable intercepted(Resumable continuation) {
        // A continuation that is already wrapped is returned as is, so a second dispatch layer is
        // never stacked on top.
        if (continuation instanceof Dispatched) {
            return continuation;
        }
        TaskDispatcher dispatcher = (TaskDispatcher) continuation.getContext().get(TaskDispatcher.companion);
        // With no dispatcher in the context, the continuation resumes inline on whatever thread
        // calls it.
        return dispatcher == null ? continuation : new Dispatched(dispatcher, continuation);
    }

    public static void writeText(OutputStream out, String text, Charset charset) throws IOException {
        // Writes all the encoded bytes in one call. The stream is neither flushed nor closed.
        out.write(text.getBytes(charset));
    }

    public static byte[] readBytes(File file) throws IOException {
        // Reads the whole file into memory at once.
        return Files.readAllBytes(file.toPath());
    }

    /** Closes c; a failure to close is added to cause as suppressed. */
    public static void closeSuppressed(Closeable c, Throwable cause) {
        try {
            c.close();
        } catch (Throwable t) {
            // The original failure stays the primary exception, so a close error never masks it.
            cause.addSuppressed(t);
        }
    }

    /** A continuation whose resume goes through a dispatcher when it asks for dispatch. */
    static final class Dispatched implements Resumable {
        final TaskDispatcher dispatcher;
        final Resumable delegate;

        Dispatched(TaskDispatcher dispatcher, Resumable delegate) {
            this.dispatcher = dispatcher;
            this.delegate = delegate;
        }

        @Override
        public CoroutineElement getContext() {
            return delegate.getContext();
        }

        @Override
        public void resumeWith(Object result) {
            // dispatchResume recognises this wrapper and unwraps it to the delegate before it
            // resumes anything.
            SystemBarController.dispatchResume(this, result);
        }
    }
}
