// Stand-in for the platform's in-process messaging: a topic subscriber.
package com.adventnet.mfw.message;

public interface MessageListener {

	void onMessage(Object message);
}
