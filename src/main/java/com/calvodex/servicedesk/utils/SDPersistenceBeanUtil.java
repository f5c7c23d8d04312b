/*
 * Exposes the persistence beans as JDK dynamic proxies, which are created once when the class
 * loads.
 */
package com.calvodex.servicedesk.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

// The persistence beans. Each field forwards every call to the bean registered under its name at the
// time of the call, so it follows the beans the start (or a test bootstrap) registers.
public class SDPersistenceBeanUtil {

	public static final Persistence PERSISTENCE_WITH_NOTIFICATION = forward(Persistence.class, "Persistence");

	public static final ReadOnlyPersistence READONLY_PERSISTENCE = forward(ReadOnlyPersistence.class, "CachedPersistence");

	private SDPersistenceBeanUtil() {
	}

	private static <T> T forward(Class<T> type, String beanName) {
		InvocationHandler handler = (proxy, method, args) -> {
			// The proxy answers Object methods itself, so equals, hashCode and toString work even
			// before any bean is registered.
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				default: return "SDPersistenceBeanUtil[" + beanName + "]";
				}
			}
			// The bean is looked up again on every call and never cached.
			Object bean = BeanUtil.lookup(beanName);
			try {
				return method.invoke(bean, args);
			} catch (InvocationTargetException e) {
				// Rethrowing the cause lets callers see the bean's own exception instead of the
				// reflection wrapper.
				throw e.getCause();
			}
		};
		// The proxy is defined in the interface's class loader and implements that interface only.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
