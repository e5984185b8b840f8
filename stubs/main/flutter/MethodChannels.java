// Stand-in for the Flutter engine's method channels: handlers registered under a channel
// name, and calls from the Dart side delivered to them.
package flutter;

import java.util.HashMap;
import java.util.Map;

public final class MethodChannels {

	private static final Map<String, X2.n_2> handlers = new HashMap<>();

	public static void register(String channel, X2.n_2 handler) {
		handlers.put(channel, handler);
	}

	/** What the Dart side's invokeMethod does; a handler's exception comes back as an error. */
	public static void invoke(String channel, String method, Object arguments, W2.j_2 result) {
		var handler = handlers.get(channel);
		if (handler == null) { result.b(); return; }
		try {
			handler.k(new A.c_2(method, arguments), result);
		} catch (Exception error) {
			result.c("error", error.getMessage(), null);
		}
	}
}
