/*
 * A value-returning task whose call may throw any Throwable.
 */
package fr.cylaria.launcher.utils.concurrent;

@FunctionalInterface
public interface ThrowableCallable<V> {
    V call() throws Throwable;
}
