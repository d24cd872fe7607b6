package app.util.ranges;

abstract class RangeCoercionsKt extends RangesBaseKt {
    /**
     * Returns the larger of two values.
     */
    public static int maxInt(int a, int b) {
        return a < b ? b : a;
    }

    /**
     * Returns the larger of two values.
     */
    public static long maxLong(long a, long b) {
        return a < b ? b : a;
    }

    /**
     * Returns the smaller of two values.
     */
    public static int minInt(int a, int b) {
        return a > b ? b : a;
    }

    /**
     * Returns the smaller of two values.
     */
    public static long minLong(long a, long b) {
        return a > b ? b : a;
    }

    /**
     * Ensures that this value lies in the specified range [minimumValue, maximumValue].
     *
     * @return this value if it's in the range, or minimumValue if this value is less than minimumValue, or maximumValue if this value is greater than maximumValue.
     */
    public static int coerceInInt(int i, int minimumValue, int maximumValue) {
        // An inverted range is rejected up front instead of silently returning one bound.
        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        // Both bounds are inclusive: coerceInInt(15, 0, 10) is 10, coerceInInt(-3, 0, 10) is 0.
        if (i < minimumValue) return minimumValue;
        if (i > maximumValue) return maximumValue;
        return i;
    }

    /**
     * Ensures that this value lies in the specified range [minimumValue, maximumValue].
     *
     * @return this value if it's in the range, or minimumValue if this value is less than minimumValue, or maximumValue if this value is greater than maximumValue.
     */
    public static long coerceInLong(long l, long minimumValue, long maximumValue) {
        // An inverted range is rejected up front instead of silently returning one bound.
        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        if (l < minimumValue) return minimumValue;
        if (l > maximumValue) return maximumValue;
        return l;
    }

    /**
     * Returns a progression from this value down to the specified [to] value with the step -1.
     *
     * if (to > this) the result range is empty.
     */
    public static kotlin.ranges.IntProgression intDownTo(int from, int to) {
        // Step -1: intDownTo(3, 1) yields 3, 2, 1; empty when to is greater than from.
        return kotlin.ranges.IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    /**
     * Returns a range from this value up to but excluding the specified [to] value.
     *
     * If the [to] value is less than or equal to this value, then the returned range is empty.
     */
    public static kotlin.ranges.IntRange intUntil(int from, int to) {
        // to - 1 would wrap to Integer.MAX_VALUE here, so this case returns the empty range;
        // otherwise intUntil(0, 3) is the closed range 0..2.
        if (to <= Integer.MIN_VALUE) return kotlin.ranges.IntRange.Companion.getEMPTY();
        return new kotlin.ranges.IntRange(from, to - 1);
    }
}
