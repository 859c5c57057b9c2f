// Stand-in for Firebase's Dependency: what a component needs, as one value, a provider or a set.
package com.google.firebase.components;

public final class Dependency {
    private final Qualified<?> anInterface;

    private Dependency(Qualified<?> anInterface) {
        this.anInterface = anInterface;
    }

    public static Dependency required(Class<?> anInterface) {
        return required(Qualified.unqualified(anInterface));
    }

    public static Dependency required(Qualified<?> anInterface) {
        return new Dependency(anInterface);
    }

    public static Dependency setOf(Class<?> anInterface) {
        return required(anInterface);
    }

    public static Dependency requiredProvider(Class<?> anInterface) {
        return required(anInterface);
    }

    public Qualified<?> getInterface() {
        return anInterface;
    }
}
