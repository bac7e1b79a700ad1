/*
 * A value-returning task whose call declares no checked exception.
 */
package fr.cylaria.launcher.utils.concurrent;

@FunctionalInterface
public interface NoExceptionCallable<V> {
    V call();
}
