package app.sequences;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequenceScope;

import org.junit.Test;

public class SequencesKtTest {
    @Test
    public void sequencesAreGeneratedBuiltMappedAndCollected() {
        final Sequence<Integer> powers = SequencesKt.generateSequence(() -> 1, n -> n < 100 ? n * 3 : null);
        assertEquals(Arrays.asList("1", "3", "9", "27", "81", "243"),
                SequencesKt.toList(SequencesKt.mapSequence(powers, String::valueOf)));

        // A builder block with a single suspension point, which Java can write: yieldAll.
        final Function2<SequenceScope<String>, Continuation<? super Unit>, Object> block =
                (scope, cont) -> scope.yieldAll(Arrays.asList("a", "b").iterator(), cont);
        final List<Object> built = new ArrayList<>();
        SequencesKt.toIterable(SequencesKt.sequenceFrom(block)).forEach(built::add);
        assertEquals(Arrays.asList("a", "b"), built);

        assertEquals(Arrays.asList(4, 5), SequencesKt.toList(
                SequencesKt.sequenceFromIterator(Arrays.asList(4, 5).iterator())));
    }
}
