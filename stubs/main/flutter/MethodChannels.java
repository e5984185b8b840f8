// Stand-in for the Flutter engine's method channels: handlers registered under a channel
// name, and calls from the Dart side delivered to them.
package flutter;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodChannels {

	private static final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

	public static void register(String channel, MethodChannel.MethodCallHandler handler) {
		handlers.put(channel, handler);
	}

	/** What the Dart side's invokeMethod does; a handler's exception comes back as an error. */
	public static void invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
		var handler = handlers.get(channel);
		if (handler == null) { result.notImplemented(); return; }
		try {
			// Runs the handler at once on this thread, unlike Flutter, which delivers the call
			// asynchronously as a platform message.
			handler.onMethodCall(new MethodCall(method, arguments), result);
		} catch (Exception error) {
			result.error("error", error.getMessage(), null);
		}
	}
}
