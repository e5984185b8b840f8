// Stand-in for the Flutter engine's method call, with the members the code uses.
// Flutter's embedding is the host program and no registry serves it.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

	public final String method;
	public final Object arguments;

	public MethodCall(String method, Object arguments) {
		this.method = method;
		this.arguments = arguments;
	}

	/** One argument out of a Map of arguments; null when there are none. */
	public Object argument(String key) {
		// Flutter also reads keys from a JSONObject; this stub throws.
		return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
	}
}
