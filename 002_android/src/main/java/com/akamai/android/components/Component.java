/*
 * Describes one injectable unit: the interface it provides, the interfaces it depends on, a
 * factory that creates its instance, and optional library info. Instances come only from Builder,
 * which takes the interface class, collects dependencies and requires a factory before build. of()
 * wraps an existing object as a component. ComponentRuntime reads getDependencies and getFactory
 * to decide what to create and how.
 */
package com.akamai.android.components;

import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.validation.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@KeepForSdk public final class Component<T> {

    private final Set<Dependency>     dependencies;
    private final ComponentFactory<T> factory;
    private final ComponentInfo       componentInfo;

    private final Class<? super T> providedInterface;

    private Component(Class<? super T> providedInterface,
                      Set<Dependency> dependencies,
                      ComponentFactory<T> factory,
                      ComponentInfo aComponentInfo) {
        this.providedInterface = providedInterface;

        // The set is wrapped read-only, and build passes a fresh copy, so later changes to the
        // builder's own set never reach this component.
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
        this.componentInfo = aComponentInfo;
    }

    /**
     * @return Builder for type T
     */
    @KeepForSdk public static <T> Builder<T> builder(Class<T> interfaceClass) {
        return new Builder<>(interfaceClass);
    }

    /**
     * @return component whose factory always returns the given instance
     */
    @KeepForSdk public static <T> Component<T> of(final T instance, Class<T> interfaceClass) {
        // The instance is captured once and returned directly, so every create call returns that
        // same object whatever container is passed.
        return builder(interfaceClass).factory(new ComponentFactory<T>() {
            @Override
            public T create(ComponentContainer aContainer) {
                return instance;
            }
        }).build();
    }

    /**
     * T class
     */
    public Class<? super T> getProvidedInterface() {
        return providedInterface;
    }

    /**
     * Dependencies list
     */
    public Set<Dependency> getDependencies() {
        return dependencies;
    }

    /**
     * Library info
     */
    public ComponentInfo getComponentInfo() {
        return componentInfo;
    }

    /**
     * Component factory.
     */
    public ComponentFactory<T> getFactory() {
        return factory;
    }

    @Override
    public String toString() {
        // Prints "null" when componentInfo was never set.
        return "Component{providedInterface=" + providedInterface.toString() + ", dependencies=" +
            "" + Arrays.toString(dependencies.toArray()) + ", componentInfo=" + componentInfo +
            '}';
    }

    public static class Builder<T> {

        private final Set<Dependency> dependencies = new HashSet<>();
        private ComponentFactory<T>   factory;
        private ComponentInfo componentInfo;
        private Class<? super T> providedInterface = null;


        private Builder(Class<T> anInterfaceClass) {
            Preconditions.checkNotNull(anInterfaceClass, "Null interface");
            providedInterface = anInterfaceClass;
        }

        /**
         * Class objects are compared with equals, so only the exact same interface is rejected; a
         * dependency on a subtype or supertype of it is accepted.
         */
        private void checkNotProvidedInterface(Class<?> dependencyInterface) {
            Preconditions.checkArgument(!providedInterface.equals(dependencyInterface), "Components" +
                " are not allowed to depend on interfaces they themselves provide.");
        }

        /** Rejects a dependency on the component's own interface. */
        public Builder<T> add(Dependency dependency) {
            // The check runs before the add, so a rejected dependency is never placed in the set.
            checkNotProvidedInterface(dependency.getInterface());
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> componentInfo(ComponentInfo anInfo) {
            // Null is refused here, yet build never requires this call, so componentInfo can still
            // end up null.
            Preconditions.checkNotNull(anInfo, "Version information missing");
            this.componentInfo = anInfo;
            return this;
        }

        @KeepForSdk public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = Preconditions.checkNotNull(factory, "Null factory");
            return this;
        }

        @KeepForSdk public Component<T> build() {
            // The factory is the only property build insists on; a component may have no
            // dependencies.
            Preconditions.checkState(factory != null, "Missing required property: factory.");
            return new Component<>(providedInterface,
                new HashSet<>(dependencies),
                factory,
                componentInfo);
        }
    }
}
