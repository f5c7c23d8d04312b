// Stand-in for the platform's in-process messaging: synchronous publish/subscribe by topic name.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Messenger {

	private static final Map<String, CopyOnWriteArrayList<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

	private Messenger() {
	}

	/** Registers the listener once per topic. Delivery is always synchronous and unfiltered: flag and filter are not used. */
	public static void subscribe(String topic, MessageListener listener, boolean flag, Object filter) {
		LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
	}

	public static void unsubscribe(String topic, MessageListener listener) {
		List<MessageListener> l = LISTENERS.get(topic);
		if (l != null) {
			l.remove(listener);
		}
	}

	/** Calls each listener's onMessage in the publisher's thread; a listener's RuntimeException reaches the publisher. */
	public static void publish(String topic, Object message) {
		List<MessageListener> l = LISTENERS.get(topic);
		if (l != null) {
			for (MessageListener listener : l) {
				listener.onMessage(message);
			}
		}
	}
}
