/*
 * Base for suspend-style callbacks taking one value plus a Continuation.
 */
package app.sequences;

import kotlin.coroutines.Continuation;

public abstract class SuspendFunction {
  public abstract Object invoke(Object value, Continuation continuation);
}
