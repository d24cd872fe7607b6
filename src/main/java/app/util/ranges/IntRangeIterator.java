package app.util.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
public final class IntRangeIterator extends IntIterator {
    private final int step;
    /**
     * The end of the progression.
     */
    private final int end;

    private boolean notFinished;
    private int next;

    /**
     * Standard constructor for IntRangeIterator with all required parameters.
     *
     * @param start the value of the first element to iterate.
     * @param end the end of the progression.
     * @param step the number by which the value is incremented on each step.
     */
    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // Empty when step points away from end, e.g. start 5, end 3, step 1.
        this.notFinished = (step > 0) ? start <= end : start >= end;
        // When empty, next is parked on end so a further nextInt reaches the end check and throws.
        this.next = this.notFinished ? start : this.end;
    }

    @Override
    public boolean hasNext() {
        return notFinished;
    }

    @Override
    public int nextInt() {
        int value = next;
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
