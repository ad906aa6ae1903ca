/*
 * Static checks that throw NullPointerException, IllegalArgumentException or IllegalStateException
 * with the caller's message when a condition fails.
 */
package com.akamai.android.validation;

/**
 * Argument and state checks that throw with the given message.
 */
public final class Preconditions {

    private Preconditions() {}

    /**
     * Returns the reference unchanged, so the check can wrap an assignment.
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
