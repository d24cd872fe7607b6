package app.descriptor;

import kotlin.jvm.functions.Function1;

/**
 * The delegate lookup takes one receiver object, and the getter type is narrowed to match.
 */
public interface ExtensionPropertyDescriptor extends PropertyDescriptor, Function1 {
    Object getDelegate(Object obj);

    ExtensionPropertyGetter getGetter();

    public interface ExtensionPropertyGetter extends PropertyDescriptor.PropertyGetterDescriptor, Function1 {
    }
}
