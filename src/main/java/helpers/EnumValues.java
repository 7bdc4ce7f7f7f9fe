package helpers;

/**
 * Enum values kept as ints: the constants of an n-valued enum are 1..n, and a value's ordinal is
 * one less.
 */
public final class EnumValues {
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
