/*
 * Stand-in for the platform's service dispatcher: creates <factory>.<service> in this JVM and calls
 * its method of the given name and number of arguments. The service's own exception is thrown on.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

	public static Object invokeService(String factory, String appId, String service, String method, Object... args) {
		try {
			Object target = Class.forName(factory + "." + service).getDeclaredConstructor().newInstance();
			for (Method m : target.getClass().getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return m.invoke(target, args);
				}
			}
			throw new IllegalArgumentException("No method " + method + " with " + args.length + " arguments in " + service);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
