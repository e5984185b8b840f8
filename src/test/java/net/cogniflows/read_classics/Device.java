/*
 * Builds a test device around a started MainActivity. It reads the signed APK from the test
 * resources, takes its signing certificate and gives it to both the installed package and the
 * archive info for the installer's two file paths. call then drives the channels and returns once
 * the Reply is filled. Make a new Device for each test, because construction resets the install
 * permission and registers the handlers again.
 */
package net.cogniflows.read_classics;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.JarFile;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import flutter.MethodChannels;

/**
 * The device's part under Robolectric: MainActivity started, the signed update APK with its real
 * certificate (the installed app has the same one), and the Dart side's calls over the channels.
 */
final class Device {

	/**
	 * setup() runs onCreate, which puts this activity's handlers into the static registry in place
	 * of any earlier Device's.
	 */
	final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	final ShadowPackageManager pm = shadowOf(activity.getPackageManager());
	final byte[] apk;
	final String sha256;
	final String certificateSha256;

	Device() throws Exception {
		// Robolectric keeps this between tests; a new device has not allowed installs yet.
		pm.setCanRequestPackageInstalls(false);
		var file = new File(getClass().getResource("/pilot-update.apk").toURI());
		apk = Files.readAllBytes(file.toPath());
		sha256 = hex(apk);
		Signature signature;
		// With verification on, the entry's code signers become available only after its stream
		// has been read to the end, hence the readAllBytes below.
		try (var jar = new JarFile(file, true)) {
			var entry = jar.getJarEntry("AndroidManifest.xml");
			jar.getInputStream(entry).readAllBytes();
			// The first certificate in the first signer's path is the signing certificate itself;
			// its DER bytes become the Signature.
			signature = new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
		}
		// Hashes the same DER bytes, so this is the value that verify compares as
		// certificateSha256.
		certificateSha256 = hex(signature.toByteArray());
		var signingInfo = new SigningInfo();
		shadowOf(signingInfo).setSignatures(new Signature[] {signature});
		pm.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signingInfo;
		var archive = activity.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
		archive.signingInfo = signingInfo;
		// The shadow package manager answers archive info by path. Both the part and update.apk
		// therefore report the same package and certificate, whichever of them is parsed.
		pm.setPackageArchiveInfo(activity.installer.getPartFile().getPath(), archive);
		pm.setPackageArchiveInfo(activity.installer.getUpdateFile().getPath(), archive);
	}

	static String hex(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	/** The arguments of verify, cached and install for the test APK. */
	Map<String, Object> update() {
		// versionCode 2 is one above the installed build's 1; cleanup keeps update.apk only while
		// that holds.
		return Map.of("bytes", apk.length, "sha256", sha256, "versionCode", 2, "certificateSha256", certificateSha256);
	}

	/** prepare, then the download written to the returned path. */
	void download() throws Exception {
		Files.write(new File((String) call("installer", "prepare", Map.of("bytes", apk.length)).value).toPath(), apk);
	}

	/** A system app whose activity handles VIEW and INSTALL_PACKAGE for an APK. */
	ComponentName addSystemInstaller() throws Exception {
		var info = new PackageInfo();
		info.packageName = "com.android.packageinstaller";
		info.applicationInfo = new ApplicationInfo();
		// FLAG_SYSTEM makes it a system app; without this activity, install answers the error
		// install.
		info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		pm.installPackage(info);
		var component = new ComponentName(info.packageName, info.packageName + ".InstallStart");
		pm.addActivityIfNotPresent(component);
		var filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addAction("android.intent.action.INSTALL_PACKAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("content");
		filter.addDataType("application/vnd.android.package-archive");
		pm.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** What comes back to the Dart side. */
	static final class Reply implements io.flutter.plugin.common.MethodChannel.Result {
		Object value;
		String error;
		boolean notImplemented;

		public void success(Object value) { this.value = value; }
		public void notImplemented() { notImplemented = true; }
		/**
		 * Only the error code is kept; the message and details are dropped.
		 */
		public void error(String code, String message, Object details) { error = code; }

		@Override
		public String toString() {
			return notImplemented ? "not implemented" : error != null ? "error " + error : String.valueOf(value);
		}
	}

	/** Sends a call, then lets the executor and the UI thread answer. */
	Reply call(String channel, String method, Object arguments) throws Exception {
		var reply = new Reply();
		MethodChannels.invoke("net.cogniflows.read_classics/" + channel, method, arguments, reply);
		// Waiting on an empty task lets the handler's background work finish first, provided the
		// executor runs tasks in the order they were submitted.
		activity.installer.executor.submit(() -> {}).get();
		// Results posted back to the main thread arrive only when its looper runs, so idling it
		// fills the Reply.
		shadowOf(Looper.getMainLooper()).idle();
		return reply;
	}
}
