package app.descriptor;

/**
 * Property flags. A property getter is described as a function.
 */
public interface PropertyDescriptor extends kotlin.reflect.KCallable {
    boolean isConst();

    boolean isLateinit();

    public interface PropertyGetterDescriptor extends FunctionDescriptor {
    }
}
