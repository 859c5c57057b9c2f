// Stand-in for Firebase's Qualified: an interface, with an annotation that tells two of the same type apart.
package com.google.firebase.components;

import java.lang.annotation.Annotation;
import java.util.Objects;

public final class Qualified<T> {
    private final Class<? extends Annotation> qualifier;
    private final Class<T> qualifiedType;

    private Qualified(Class<? extends Annotation> qualifier, Class<T> qualifiedType) {
        this.qualifier = qualifier;
        this.qualifiedType = qualifiedType;
    }

    public static <T> Qualified<T> qualified(Class<? extends Annotation> qualifier, Class<T> qualifiedType) {
        return new Qualified<>(qualifier, qualifiedType);
    }

    public static <T> Qualified<T> unqualified(Class<T> anInterface) {
        return new Qualified<>(Unqualified.class, anInterface);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Qualified && qualifier == ((Qualified<?>) o).qualifier
                && qualifiedType == ((Qualified<?>) o).qualifiedType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(qualifier, qualifiedType);
    }

    @Override
    public String toString() {
        return qualifier == Unqualified.class ? qualifiedType.getName() : "@" + qualifier.getName() + " " + qualifiedType.getName();
    }

    private @interface Unqualified {
    }
}
