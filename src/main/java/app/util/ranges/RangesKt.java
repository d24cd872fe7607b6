package app.util.ranges;

/**
 * Provides helper functions for ranges.
 */
public abstract class RangesKt extends RangeCoercionsKt {

    /**
     * Returns the larger of two values.
     */
    public static int maxInt(int a, int b) { return RangeCoercionsKt.maxInt(a, b); }
    /**
     * Returns the larger of two values.
     */
    public static long maxLong(long a, long b) { return RangeCoercionsKt.maxLong(a, b); }

    /**
     * Returns the smaller of two values.
     */
    public static int minInt(int a, int b) { return RangeCoercionsKt.minInt(a, b); }
    /**
     * Returns the smaller of two values.
     */
    public static long minLong(long a, long b) { return RangeCoercionsKt.minLong(a, b); }

    /**
     * Ensures that this value lies in the specified range [minimumValue, maximumValue].
     *
     * @return this value if it's in the range, or minimumValue if this value is less than minimumValue, or maximumValue if this value is greater than maximumValue.
     */
    public static int coerceInInt(int value, int minimumValue, int maximumValue) { return RangeCoercionsKt.coerceInInt(value, minimumValue, maximumValue); }
    /**
     * Ensures that this value lies in the specified range [minimumValue, maximumValue].
     *
     * @return this value if it's in the range, or minimumValue if this value is less than minimumValue, or maximumValue if this value is greater than maximumValue.
     */
    public static long coerceInLong(long value, long minimumValue, long maximumValue) { return RangeCoercionsKt.coerceInLong(value, minimumValue, maximumValue); }

    /**
     * Returns a progression from this value down to the specified [to] value with the step -1.
     *
     * if (to > this) the result range is empty.
     */
    public static kotlin.ranges.IntProgression intDownTo(int from, int to) { return RangeCoercionsKt.intDownTo(from, to); }

    /**
     * Returns a range from this value up to but excluding the specified [to] value.
     *
     * If the [to] value is less than or equal to this value, then the returned range is empty.
     */
    public static kotlin.ranges.IntRange intUntil(int from, int to) { return RangeCoercionsKt.intUntil(from, to); }
}
