package app.descriptor;

/**
 * Function member flags. isSuspend redeclares a method inherited from a supertype.
 */
public interface FunctionDescriptor extends kotlin.reflect.KCallable, kotlin.jvm.internal.FunctionBase {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
