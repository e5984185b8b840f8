/*
 * Checks the build and screen channels through a fresh Device, and calls ResultFunction directly
 * for each kind covered, checking its results, log lines and value range.
 */
package net.cogniflows.read_classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.installer.ResultFunction;

@RunWith(RobolectricTestRunner.class)
public class BuildScreenAndResultFunctionTest {

	@Test
	public void installedBuildDescribesThisApp() throws Exception {
		// versionCode must come back as a Long and sdkInt as the runner's SDK level, since Map
		// equality also compares the value types.
		assertEquals(Map.of("packageName", "net.cogniflows.read_classics.pilot", "versionCode", 1L,
		    "versionName", "1.0", "sdkInt", Build.VERSION.SDK_INT),
		    new Device().call("build", "installedBuild", null).value);
	}

	@Test
	public void keepScreenAwakeSetsAndClearsTheFlag() throws Exception {
		var device = new Device();
		var window = device.activity.getWindow();
		device.call("screen", "keepScreenAwake", true);
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		    window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		device.call("screen", "keepScreenAwake", false);
		assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The string "yes" is not taken as true; the call answers notImplemented.
		assertTrue(device.call("screen", "keepScreenAwake", "yes").notImplemented);
	}

	@Test
	public void resultFunctionKinds() {
		// The byte -6 is 0xFA unsigned, which matches the two lowercase hex digits expected.
		assertEquals("fa", new ResultFunction(0).invoke((byte) -6));
		var billing = new d3.P_2();
		billing.c = new IllegalStateException("closed");
		// Kinds 2, 3 and 4 each get the same P_2 whose c holds an exception, and together they
		// must leave exactly three lines under IN_APP_PURCHASE.
		for (int kind = 2; kind <= 4; kind++) new ResultFunction(kind).invoke(billing);
		assertEquals(3, ShadowLog.getLogsForTag("IN_APP_PURCHASE").size());
		// Kind 5 is called with null and its value may differ between calls, so a hundred draws
		// test the lower bound of 65536.
		for (int i = 0; i < 100; i++) assertTrue((Integer) new ResultFunction(5).invoke(null) >= 65536);
	}
}
