/*
 * Java-callable static shims over Kotlin's sequence functions: build a sequence or iterator from a
 * two-argument block, an iterator, or a seed plus step function, then map it, view it as an
 * Iterable, or collect it into a List.
 */
package app.sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

/**
 * Each method forwards unchanged to kotlin.sequences.SequencesKt.
 */
public abstract class SequencesKt {
  public static Iterator iteratorOf(Function2 source) {
    return kotlin.sequences.SequencesKt.iterator(source);
  }

  public static Sequence sequenceFrom(Function2 source) {
    return kotlin.sequences.SequencesKt.sequence(source);
  }

  public static Sequence sequenceFromIterator(Iterator iterator) {
    return kotlin.sequences.SequencesKt.asSequence(iterator);
  }

  /**
   * The sequence is lazy and ends when seed or transform returns null.
   */
  public static <T> Sequence generateSequence(Function0<T> seed, Function1<T, T> transform) {
    return kotlin.sequences.SequencesKt.generateSequence(seed, transform);
  }

  public static Iterable toIterable(Sequence source) {
    return kotlin.sequences.SequencesKt.asIterable(source);
  }

  public static Sequence mapSequence(Sequence source, Function1 transform) {
    return kotlin.sequences.SequencesKt.map(source, transform);
  }

  /**
   * Consumes the whole sequence, so a generated sequence whose transform never returns null never
   * finishes.
   */
  public static List toList(Sequence source) {
    return kotlin.sequences.SequencesKt.toList(source);
  }
}
