/*
 * Holds two values together in public final fields, set once when built.
 */
package fr.cylaria.mclauncherlib.utils.pair;

public class ImmutablePair<A, B> {

    public final A a;
    public final B b;

    public ImmutablePair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
