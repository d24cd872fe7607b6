package app.descriptor;

import n3.SequenceSource;

/**
 * The delegate lookup takes two receiver objects, and the getter type is narrowed to match.
 */
public interface TwoReceiverPropertyDescriptor extends PropertyDescriptor, SequenceSource {
    Object getDelegate(Object obj, Object obj2);

    TwoReceiverPropertyGetter getGetter();

    public interface TwoReceiverPropertyGetter extends PropertyDescriptor.PropertyGetterDescriptor, SequenceSource {
    }
}
