// Stand-in for the reflection helper the module calls (not served by any registry): hands on to
// reflection.
package reflection;

import java.lang.reflect.Method;

public final class MethodInvoker {
    private MethodInvoker() {}

    public static Object invoke(Method method, Object receiver, Object[] args) throws Exception {
        method.setAccessible(true);
        return method.invoke(receiver, args);
    }
}
