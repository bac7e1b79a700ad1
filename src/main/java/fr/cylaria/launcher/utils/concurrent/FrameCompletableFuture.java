/*
 * A CompletableFuture that knows the launcher window. Each follow-up created here is a new
 * FrameCompletableFuture, completed from a task queued with invokeLater, so chains stay on the
 * event thread whichever thread finished the previous step. Failures travel through the chain
 * unchanged until exceptionally handles them.
 */
package fr.cylaria.launcher.utils.concurrent;

import fr.cylaria.launcher.gui.LauncherFrame;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A future whose follow-up actions run on the event thread of the launcher's window. The handler
 * given to exceptionally gets the original exception, not a CompletionException wrapping it.
 */
public class FrameCompletableFuture<T> extends CompletableFuture<T> {

    private final LauncherFrame launcherFrame;

    public FrameCompletableFuture(LauncherFrame launcherFrame) {
        this.launcherFrame = launcherFrame;
    }

    public FrameCompletableFuture<Void> thenAcceptSynced(Consumer<? super T> action) {
        FrameCompletableFuture<Void> next = new FrameCompletableFuture<>(launcherFrame);
        // The callback is queued even if this future is already complete, so the action never runs
        // on the caller's stack.
        whenComplete((value, error) -> launcherFrame.invokeLater(() -> {
            if (error != null) {
                // A failure skips the action and is passed on as it is, so exceptionally receives
                // the original exception.
                next.completeExceptionally(error);
                return;
            }
            try {
                action.accept(value);
                next.complete(null);
            } catch (Throwable e) {
                // An exception thrown by the action becomes the failure of the next step.
                next.completeExceptionally(e);
            }
        }));
        return next;
    }

    @Override
    public FrameCompletableFuture<T> exceptionally(Function<Throwable, ? extends T> handler) {
        FrameCompletableFuture<T> next = new FrameCompletableFuture<>(launcherFrame);
        whenComplete((value, error) -> launcherFrame.invokeLater(() -> {
            // On success, the value passes through and the handler is not called.
            if (error == null) next.complete(value);
            else next.complete(handler.apply(error));
        }));
        return next;
    }
}
