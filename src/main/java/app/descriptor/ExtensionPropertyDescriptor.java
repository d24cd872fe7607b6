package app.descriptor;

import n3.SequenceTransform;

/**
 * The delegate lookup takes one receiver object, and the getter type is narrowed to match.
 */
public interface ExtensionPropertyDescriptor extends PropertyDescriptor, SequenceTransform {
    Object getDelegate(Object obj);

    ExtensionPropertyGetter getGetter();

    public interface ExtensionPropertyGetter extends PropertyDescriptor.PropertyGetterDescriptor, SequenceTransform {
    }
}
