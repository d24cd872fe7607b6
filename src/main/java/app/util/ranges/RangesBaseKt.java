package app.util.ranges;

/**
 * Base of the range helper facade; it declares no helpers of its own.
 */
abstract class RangesBaseKt {
}
