package app.util.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

/**
 * An iterator over a progression of values of type `Long`.
 * @property step the number by which the value is incremented on each step.
 */
public final class LongRangeIterator extends LongIterator {

    private final long step;
    /**
     * The end of the progression.
     */
    private final long end;

    private boolean notFinished;
    private long next;

    /**
     * Standard constructor for LongRangeIterator with all required parameters.
     *
     * @param start the value of the first element to iterate.
     * @param end the end of the progression.
     * @param step the number by which the value is incremented on each step.
     */
    public LongRangeIterator(long start, long end, long step) {
        this.step = step;
        this.end = end;
        // Empty when step points away from end, e.g. start 5, end 3, step 1.
        this.notFinished = (step > 0) ? start <= end : start >= end;
        // When empty, next is parked on end so a further nextLong reaches the end check and
        // throws.
        this.next = this.notFinished ? start : this.end;
    }

    @Override
    public boolean hasNext() {
        return notFinished;
    }

    @Override
    public long nextLong() {
        long value = next;
        // Stopping relies on next landing exactly on end, so end must be start plus whole steps (0
        // to 10 by 5 yields 0, 5, 10).
        if (value == end) {
            if (!notFinished) throw new NoSuchElementException();
            notFinished = false;
        }
        else {
            next += step;
        }
        return value;
    }

}
