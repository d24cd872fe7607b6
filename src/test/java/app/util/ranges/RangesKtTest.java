package app.util.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import org.junit.Test;

public class RangesKtTest {
    private static List<Object> all(Iterator<?> it) {
        final List<Object> out = new ArrayList<>();
        it.forEachRemaining(out::add);
        return out;
    }

    private static List<Object> all(IntProgression p) {
        return all(new IntRangeIterator(p.getFirst(), p.getLast(), p.getStep()));
    }

    @Test
    public void progressionsRunFromFirstToLastByStep() {
        assertEquals(Arrays.asList(3, 2, 1), all(RangesKt.intDownTo(3, 1)));
        assertTrue(RangesKt.intDownTo(1, 3).isEmpty());
        assertEquals(Arrays.asList(0, 4, 8), all(IntProgression.Companion.fromClosedRange(0, 9, 4)));
        final IntRange until = RangesKt.intUntil(0, 3);
        assertEquals(Arrays.asList(0, 1, 2), all(until));
        assertTrue(RangesKt.intUntil(5, Integer.MIN_VALUE).isEmpty());
        assertFalse(new IntRangeIterator(5, 3, 1).hasNext());
        assertEquals(Arrays.asList(0L, 5L, 10L), all(new LongRangeIterator(0L, 10L, 5L)));
    }

    @Test
    public void valuesAreCoercedIntoInclusiveBounds() {
        assertEquals(10, RangesKt.coerceInInt(15, 0, 10));
        assertEquals(0, RangesKt.coerceInInt(-3, 0, 10));
        assertEquals(7L, RangesKt.coerceInLong(7L, 0L, 10L));
        assertEquals(3, RangesKt.maxInt(3, -1));
        assertEquals(-1L, RangesKt.minLong(3L, -1L));
    }

    @Test(expected = IllegalArgumentException.class)
    public void coercingIntoAnInvertedRangeIsRefused() {
        RangesKt.coerceInInt(1, 10, 0);
    }
}
