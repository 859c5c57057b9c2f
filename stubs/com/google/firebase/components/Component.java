// Stand-in for Firebase's components library: a component names the interfaces it provides, the
// dependencies it needs and the factory that builds it; Firebase's component runtime reads these.
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Component<T> {
    private final Set<Class<?>> providedInterfaces;
    private final Set<Dependency> dependencies;
    private final ComponentFactory<T> factory;

    private Component(Set<Class<?>> providedInterfaces, Set<Dependency> dependencies, ComponentFactory<T> factory) {
        this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
    }

    @SafeVarargs
    public static <T> Builder<T> builder(Class<T> anInterface, Class<? super T>... additionalInterfaces) {
        Builder<T> builder = new Builder<>();
        builder.providedInterfaces.add(anInterface);
        builder.providedInterfaces.addAll(Arrays.asList(additionalInterfaces));
        return builder;
    }

    /** A value that the runtime adds to the set of anInterface that other components ask for. */
    public static <T> Component<T> intoSet(T value, Class<T> anInterface) {
        return builder(anInterface).factory(container -> value).build();
    }

    public Set<Class<?>> getProvidedInterfaces() {
        return providedInterfaces;
    }

    public Set<Dependency> getDependencies() {
        return dependencies;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public static final class Builder<T> {
        private final Set<Class<?>> providedInterfaces = new LinkedHashSet<>();
        private final Set<Dependency> dependencies = new HashSet<>();
        private ComponentFactory<T> factory;

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            return new Component<>(providedInterfaces, dependencies, factory);
        }
    }
}
