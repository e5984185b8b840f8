// Stand-in for the Flutter engine's method channel types: the result a handler answers through
// and the handler itself. flutter.MethodChannels delivers the calls.
package io.flutter.plugin.common;

import android.content.pm.PackageManager;

public final class MethodChannel {

	public interface Result {

		void success(Object value);

		void notImplemented();

		void error(String code, String message, Object details);
	}

	/**
	 * Flutter's onMethodCall declares no checked exception.
	 */
	public interface MethodCallHandler {

		// The installer's handler declares the exception that getPackageInfo throws.
		void onMethodCall(MethodCall call, Result result) throws PackageManager.NameNotFoundException;
	}
}
