package app.descriptor;

import kotlin.jvm.functions.Function2;

/**
 * The delegate lookup takes two receiver objects, and the getter type is narrowed to match.
 */
public interface TwoReceiverPropertyDescriptor extends PropertyDescriptor, Function2 {
    Object getDelegate(Object obj, Object obj2);

    TwoReceiverPropertyGetter getGetter();

    public interface TwoReceiverPropertyGetter extends PropertyDescriptor.PropertyGetterDescriptor, Function2 {
    }
}
