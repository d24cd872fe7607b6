package app.descriptor;

/**
 * Function member flags. isSuspend redeclares a method inherited from a supertype.
 */
public interface FunctionDescriptor extends MemberDescriptor, g3.FunctionBase {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
