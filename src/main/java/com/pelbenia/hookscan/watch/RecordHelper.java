/*
 * Helper methods for hash codes and string forms. The hashes combine their fields with the
 * multiplier 31, and Objects.hashCode turns null into 0.
 */
package com.pelbenia.hookscan.watch;

public final class RecordHelper {
    public static int hash(long leftValue, long rightValue, Object ownerValue) {
        int result = Long.hashCode(leftValue);
        result = 31 * result + Long.hashCode(rightValue);
        return 31 * result + java.util.Objects.hashCode(ownerValue);
    }

    public static int hash(Object leftValue, Object rightValue) {
        int result = java.util.Objects.hashCode(leftValue);
        return 31 * result + java.util.Objects.hashCode(rightValue);
    }

    /**
     * Splits the names on ";" and pairs each one with the value at the same index, so values needs
     * at least as many entries as there are names. For example, "a;b" with {1, 2} gives
     * "Owner[a=1, b=2]", and an empty name string gives "Owner[]".
     */
    public static String describe(Object[] values, Class<?> owner, String propertyNames) {
        String[] names = propertyNames.isEmpty() ? new String[0] : propertyNames.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(owner.getSimpleName()).append("[");
        for (int index = 0; index < names.length; index++) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) builder.append(", ");
        }
        return builder.append("]").toString();
    }
}
