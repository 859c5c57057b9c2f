// Stand-in for Firebase's ComponentContainer: what the runtime hands a factory to look up dependencies.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Set;

public interface ComponentContainer {
    <T> T get(Qualified<T> anInterface);

    <T> Set<T> setOf(Qualified<T> anInterface);

    <T> Provider<T> getProvider(Qualified<T> anInterface);

    default <T> T get(Class<T> anInterface) {
        return get(Qualified.unqualified(anInterface));
    }

    default <T> Set<T> setOf(Class<T> anInterface) {
        return setOf(Qualified.unqualified(anInterface));
    }

    default <T> Provider<T> getProvider(Class<T> anInterface) {
        return getProvider(Qualified.unqualified(anInterface));
    }
}
