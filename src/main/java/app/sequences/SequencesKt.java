package app.sequences;

import java.util.Iterator;
import java.util.List;

import functions.SequenceSeed;
import functions.SequenceSource;
import functions.SequenceTransform;

/**
 * Each method forwards unchanged to IteratorSequences, SequenceFactory or SequenceOps. Any
 * behaviour change belongs in those classes.
 */
public abstract class SequencesKt extends SequenceOps {
  public static Iterator iteratorOf(SequenceSource source) {
    return IteratorSequences.iteratorOf(source);
  }

  public static Sequence sequenceFrom(SequenceSource source) {
    return IteratorSequences.sequenceFrom(source);
  }

  public static Sequence sequenceFromIterator(Iterator iterator) {
    return SequenceFactory.sequenceFromIterator(iterator);
  }

  public static Sequence generateSequence(SequenceSeed seed, SequenceTransform transform) {
    return SequenceFactory.generateSequence(seed, transform);
  }

  public static Iterable toIterable(Sequence source) {
    return SequenceOps.toIterable(source);
  }

  public static Sequence mapSequence(Sequence source, SequenceTransform transform) {
    return SequenceOps.mapSequence(source, transform);
  }

  public static List toList(Sequence source) {
    return SequenceOps.toList(source);
  }
}
