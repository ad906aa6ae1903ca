/*
 * Builds all components during construction and then serves them by interface as a
 * ComponentContainer. Registrars supply the main components, while the extra Component arguments
 * form a pool that satisfies their dependencies. Dependencies are created first, then each main
 * component's factory runs; this runtime is passed in so factories can call get on anything
 * already created. Every instance is stored in one map keyed by provided interface.
 */
package com.akamai.android.components;

import com.akamai.android.annotations.KeepForSdk;
import com.akamai.android.exception.MainComponentsMissingException;
import com.akamai.android.exception.MissingDependencyException;
import com.akamai.android.sdk.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@KeepForSdk public class ComponentRuntime implements ComponentContainer {

    private final Map<Class<?>, InstanceWrapper<?>> instanceWrappers = new HashMap();

    @KeepForSdk public ComponentRuntime(Iterable<ComponentRegistrar> aComponentRegistrarList,
                                        Component<?>... aComponentList) {

        List<Component<?>> componentList = new ArrayList<>();
        for (ComponentRegistrar componentRegistrar : aComponentRegistrarList) {
            componentList.add(componentRegistrar.getComponent());
        }
        // An empty registrar list throws MainComponentsMissingException even if supplied
        // components were passed.
        if (!componentList.isEmpty()) {
            Map<Class<?>, Component<?>> resolvedClasses = new HashMap();

            // Supplied components are indexed by provided interface; a later one with the same
            // interface replaces an earlier one.
            for (Component<?> mainComponentBuilder : aComponentList) {
                resolvedClasses.put(mainComponentBuilder.getProvidedInterface(),
                    mainComponentBuilder);
            }
            /*
                Instantiate each dependency of the registered components from the supplied components
            */

            for (Component<?> mainComponentBuilder : componentList) {

                for (Dependency dependency : mainComponentBuilder.getDependencies()) {
                    // A dependency already created for an earlier component is skipped, so each
                    // supplied component is instantiated at most once.
                    if (instanceWrappers.get(dependency.getInterface()) != null) {

                        continue;

                    }
                    Component<?> resolvedClass = resolvedClasses.get(dependency.getInterface());
                    if (resolvedClass != null) {
                        // This factory may call get on the runtime, but only instances created
                        // before it are present in the map.
                        InstanceWrapper<?> wrapper = new InstanceWrapper<>(resolvedClass.getFactory
                            ().create(this));
                        instanceWrappers.put(resolvedClass.getProvidedInterface(), wrapper);
                    } else {

                        // A dependency missing from the supplied components aborts construction.
                        // Main components are never used to satisfy one another's dependencies.
                        throw new MissingDependencyException(String.format("AkaCommon did not " +
                                "provide" +
                            " " +
                            "all the SDK " +
                            "dependencies. " +
                            "Unsatisfied " +
                            "dependency for " +
                            "component %s: %s",
                            mainComponentBuilder,
                            dependency.getInterface()));
                    }
                }

            }

            // Main components are created in registrar order after all dependencies. One that
            // shares an interface with a dependency overwrites that map entry.
            for (Component<?> component : componentList) {
                InstanceWrapper<?> wrapper = new InstanceWrapper<>(component.getFactory().create
                    (this));
                Logger.d("ComponentContainer", "Initialized" + String.valueOf(component
                    .getComponentInfo()));
                instanceWrappers.put(component.getProvidedInterface(), wrapper);
            }
        } else {
            throw new MainComponentsMissingException("Main components are empty");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @KeepForSdk public <T> T get(Class<T> anInterface) {
        Object instanceObj;
        try {
            // For an unknown or null interface the map returns null and the resulting
            // NullPointerException is caught. The caller then receives a bare Object rather than
            // null or an exception.
            instanceObj = instanceWrappers.get(anInterface).get();
        } catch (NullPointerException anException) {
            instanceObj = new Object();
            Logger.e("ComponentContainer" + String.format("interface %s is empty", anInterface));
        }

        return (T) instanceObj;
    }

    /**
     * Returns the components list.
     */
    @KeepForSdk public Map<Class<?>, InstanceWrapper<?>> getComponents() {
        // The live map is returned rather than a copy, so changes made through it affect later get
        // calls.
        return this.instanceWrappers;
    }
}
