/*
 * Exercises each installer method on a fresh Device. prepare hands out the part path, verify
 * checks the written part and turns it into update.apk, cached and install work on update.apk, and
 * cleanup removes files by version. Most tests download and verify first, because later methods
 * expect update.apk.
 */
package net.cogniflows.read_classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flutter.MethodChannels;

@RunWith(RobolectricTestRunner.class)
public class InstallerChannelTest {

	Device device;
	File part;
	File update;

	@Before
	public void start() throws Exception {
		device = new Device();
		part = device.activity.installer.getPartFile();
		update = device.activity.installer.getUpdateFile();
	}

	Device.Reply installer(String method, Object arguments) throws Exception {
		return device.call("installer", method, arguments);
	}

	/**
	 * Copies the valid update arguments and replaces one entry, so a failing call has exactly one
	 * wrong value.
	 */
	Map<String, Object> with(String key, Object value) {
		var arguments = new HashMap<>(device.update());
		arguments.put(key, value);
		return arguments;
	}

	@Test
	public void prepareHandsOutThePartPathOrRefuses() throws Exception {
		assertEquals(part.getPath(), installer("prepare", Map.of("bytes", 10)).value);
		assertTrue(part.getParentFile().isDirectory());
		assertEquals("unavailable", installer("prepare", Map.of()).error);

		// The delete must succeed, which needs the folder empty, or createSymbolicLink throws. A
		// link to another temp folder in its place makes prepare answer cache_path.
		part.getParentFile().delete();
		Files.createSymbolicLink(part.getParentFile().toPath(), Files.createTempDirectory("elsewhere"));
		assertEquals("cache_path", installer("prepare", Map.of("bytes", 10)).error);
	}

	@Test
	public void verifyRenamesAGoodDownloadAndDeletesABadOne() throws Exception {
		device.download();
		assertEquals(Boolean.TRUE, installer("verify", device.update()).value);
		assertTrue(update.isFile());
		assertFalse(part.exists());

		// Each verify removes the part whether it passes or fails, so every attempt needs a fresh
		// download.
		device.download();
		assertEquals("verification", installer("verify", with("sha256", "0".repeat(64))).error);
		assertFalse(part.exists());
		device.download();
		// A right file hash with a wrong certificate hash also fails, so both checks are made.
		assertEquals("verification", installer("verify", with("certificateSha256", "0".repeat(64))).error);
		assertFalse(part.exists());
	}

	@Test
	public void cachedChecksUpdateApk() throws Exception {
		// With no update.apk, cached answers neither true nor an error.
		var reply = installer("cached", device.update());
		assertNull(reply.value);
		assertNull(reply.error);
		device.download();
		installer("verify", device.update());
		assertEquals(Boolean.TRUE, installer("cached", device.update()).value);
	}

	@Test
	public void permissionAndItsRequest() throws Exception {
		assertEquals(Boolean.FALSE, installer("permission", null).value);
		installer("requestPermission", null);
		// While installs are not allowed, requestPermission opens the unknown-sources settings for
		// this package.
		var settings = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:net.cogniflows.read_classics.pilot", settings.getDataString());

		device.pm.setCanRequestPackageInstalls(true);
		assertEquals(Boolean.TRUE, installer("permission", null).value);
		installer("requestPermission", null);
		// Once installs are allowed, requestPermission starts no activity.
		assertNull(shadowOf(device.activity).getNextStartedActivity());
	}

	@Test
	public void installOpensTheSystemInstaller() throws Exception {
		device.pm.setCanRequestPackageInstalls(true);
		device.download();
		installer("verify", device.update());
		// With no activity to take the install intent, install answers the error install while
		// permission stays true, so the failure is not the permission.
		assertEquals("install", installer("install", device.update()).error);
		assertEquals(Boolean.TRUE, installer("permission", null).value);

		var component = device.addSystemInstaller();
		assertEquals(Boolean.TRUE, installer("install", device.update()).value);
		var intent = shadowOf(device.activity).getNextStartedActivity();
		// The intent names the system installer directly and grants only read access to the
		// content URI.
		assertEquals(component, intent.getComponent());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://net.cogniflows.read_classics.pilot.pilot-updates/pilot_updates/update.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
	}

	@Test
	public void refusesWhileBusyAndUnknownMethods() throws Exception {
		device.download();
		var first = new Device.Reply();
		// Sent without device.call, so nothing waits and verify is still pending when cached
		// arrives, which answers busy. The wait inside that next call then lets verify finish,
		// filling first with true.
		MethodChannels.invoke("net.cogniflows.read_classics/installer", "verify", device.update(), first);
		assertEquals("busy", installer("cached", device.update()).error);
		assertEquals(Boolean.TRUE, first.value);
		assertTrue(installer("upgrade", null).notImplemented);
	}

	@Test
	public void cleanupKeepsOnlyANewerUpdate() throws Exception {
		device.download();
		installer("verify", device.update());
		Files.write(part.toPath(), device.apk);
		// The stray part is deleted, while update.apk, with versionCode 2 above the installed 1,
		// is kept.
		installer("cleanup", null);
		assertFalse(part.exists());
		assertTrue(update.exists());

		// With the installed version raised to 2, update.apk is no longer newer, so cleanup
		// deletes it.
		device.pm.getInternalMutablePackageInfo(device.activity.getPackageName()).setLongVersionCode(2);
		installer("cleanup", null);
		assertFalse(update.exists());
	}
}
