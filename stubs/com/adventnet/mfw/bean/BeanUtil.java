// Stand-in for the platform's service registry: named beans ("Persistence", "CachedPersistence") registered by the start.
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanUtil {

	private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

	private BeanUtil() {
	}

	public static void register(String beanName, Object bean) {
		BEANS.put(beanName, bean);
	}

	/** The registered bean; an unknown name is an error. */
	public static Object lookup(String beanName) throws Exception {
		Object bean = BEANS.get(beanName);
		if (bean == null) {
			throw new IllegalStateException("No bean registered as " + beanName);
		}
		return bean;
	}
}
