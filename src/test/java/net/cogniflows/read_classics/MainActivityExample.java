/*
 * Runs one whole update as the Dart side would, printing each reply and any activity it started:
 * build info, screen wake, permission and its request, prepare, the written download, verify,
 * cached, install and cleanup. Lines in parentheses stand for what the user or the download does
 * between calls.
 */
package net.cogniflows.read_classics;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.installer.ResultFunction;

/** Starts MainActivity and makes the Dart side's calls of an update, printing each result. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

	Device device;

	Device.Reply show(String channel, String method, Object arguments) throws Exception {
		var reply = device.call(channel, method, arguments);
		System.out.println(channel + " " + method + (arguments != null ? " " + arguments : "") + " -> " + reply);
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// printed once, after the call that started it.
		var started = shadowOf(device.activity).getNextStartedActivity();
		if (started != null) System.out.println("  started " + started + " " + started.getData());
		return reply;
	}

	@Test
	public void update() throws Exception {
		device = new Device();
		device.addSystemInstaller();
		show("build", "installedBuild", null);
		show("screen", "keepScreenAwake", true);
		show("installer", "permission", null);
		show("installer", "requestPermission", null);
		System.out.println("(the user allows installs from this app)");
		// The user's consent is set on the shadow package manager before prepare, so install later
		// finds permission.
		device.pm.setCanRequestPackageInstalls(true);
		var path = (String) show("installer", "prepare", Map.of("bytes", device.apk.length)).value;
		Files.write(Path.of(path), device.apk);
		System.out.println("(the download is written to update.part)");
		show("installer", "verify", device.update());
		show("installer", "cached", device.update());
		show("installer", "install", device.update());
		show("installer", "cleanup", null);
		show("screen", "keepScreenAwake", false);

		// Sending ShadowLog to System.out makes the IN_APP_PURCHASE line that kind 2 logs appear
		// in the output.
		ShadowLog.stream = System.out;
		var billing = new d3.P_2();
		billing.c = new IllegalStateException("billing client closed");
		System.out.println("billing kind 2 -> " + new ResultFunction(2).invoke(billing));
		System.out.println("random id -> " + new ResultFunction(5).invoke(null));
	}
}
