// Stand-in for Firebase's Dependency: what a component needs, as one value, a provider or a set.
package com.google.firebase.components;

public final class Dependency {
    private final Qualified<?> anInterface;
    private final boolean set;
    private final boolean directInjection;

    private Dependency(Qualified<?> anInterface, boolean set, boolean directInjection) {
        this.anInterface = anInterface;
        this.set = set;
        this.directInjection = directInjection;
    }

    public static Dependency required(Class<?> anInterface) {
        return required(Qualified.unqualified(anInterface));
    }

    public static Dependency required(Qualified<?> anInterface) {
        return new Dependency(anInterface, false, true);
    }

    public static Dependency setOf(Class<?> anInterface) {
        return new Dependency(Qualified.unqualified(anInterface), true, true);
    }

    public static Dependency requiredProvider(Class<?> anInterface) {
        return new Dependency(Qualified.unqualified(anInterface), false, false);
    }

    public Qualified<?> getInterface() {
        return anInterface;
    }

    public boolean isSet() {
        return set;
    }

    public boolean isDirectInjection() {
        return directInjection;
    }
}
