package app.descriptor;

import kotlin.jvm.functions.Function0;

/**
 * A property with a delegate; its getter type is narrowed to DelegatedPropertyGetter.
 */
public interface DelegatedPropertyDescriptor extends PropertyDescriptor, Function0 {
    Object getDelegate();

    DelegatedPropertyGetter getGetter();

    public interface DelegatedPropertyGetter extends PropertyDescriptor.PropertyGetterDescriptor, Function0 {
    }
}
