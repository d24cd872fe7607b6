package app.descriptor;

import n3.SequenceSeed;

/**
 * A property with a delegate; its getter type is narrowed to DelegatedPropertyGetter.
 */
public interface DelegatedPropertyDescriptor extends PropertyDescriptor, SequenceSeed {
    Object getDelegate();

    DelegatedPropertyGetter getGetter();

    public interface DelegatedPropertyGetter extends PropertyDescriptor.PropertyGetterDescriptor, SequenceSeed {
    }
}
