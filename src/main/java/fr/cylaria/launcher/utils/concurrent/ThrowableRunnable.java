/*
 * A task with no result whose run may throw any Throwable.
 */
package fr.cylaria.launcher.utils.concurrent;

@FunctionalInterface
public interface ThrowableRunnable {
    void run() throws Throwable;
}
