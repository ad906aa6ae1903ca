/*
 * Wraps a required interface type as a value object, so dependencies can be compared and used as
 * hash keys.
 */
package com.akamai.android.components;

import com.akamai.android.annotations.KeepForSdk;

/**
 * An interface a component needs from the runtime; equal when the interface is equal.
 */
@KeepForSdk public final class Dependency {

    private final Class<?> anInterface;

    private Dependency(Class<?> anInterface) {
        this.anInterface = anInterface;
    }

    @KeepForSdk public static Dependency required(Class<?> anInterface) {
        return new Dependency(anInterface);
    }

    public Class<?> getInterface() {
        return anInterface;
    }

    @Override
    public boolean equals(Object o) {
        // Only the interface takes part, so two required() calls for the same class are equal.
        return o instanceof Dependency && anInterface.equals(((Dependency) o).anInterface);
    }

    @Override
    public int hashCode() {
        return anInterface.hashCode();
    }

    @Override
    public String toString() {
        // Every instance is made by required(), so the label is fixed.
        return "Dependency{interface=" + anInterface + ", required}";
    }
}
