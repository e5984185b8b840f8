/*
 * Dispatches Flutter method calls for three channels chosen by kind. The update installer channel
 * refuses calls from packages outside the allowed list and calls made while busy. It prepares the
 * cache, hands verify, cached and install to InstallRunnable on the executor, and prunes stale
 * files on cleanup. The other two channels report the installed build and toggle keeping the
 * screen on. Installer calls that throw are reported as "unavailable" and release the busy flag.
 */
package app.installer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import net.cogniflows.read_classics.MainActivity;

/**
 * Method channel handler; {@code kind} selects the update installer (0),
 * installed build info (1) or keep-screen-awake (other) channel.
 */
public final class InstallerChannelHandler implements MethodCallHandler {

	public final int kind;
	public final MainActivity activity;

	public InstallerChannelHandler(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onMethodCall(MethodCall call, Result result) throws PackageManager.NameNotFoundException {
		switch (kind) {
		case 0 -> {
			final var installer = activity.installer;
			final var host = installer.activity;
			// Installer methods are refused in builds whose package name is not an allowedPackages
			// entry.
			if (!UpdateInstaller.allowedPackages.contains(host.getPackageName())) {
				result.error("disabled", "Installer unavailable", null);
				return;
			}

			// Only one verify, cached or install job runs at a time; those cases set busy below
			// and InstallRunnable clears it when it replies.
			if (installer.busy) { result.error("busy", "Installer busy", null); return; }
			try {
			var method = call.method;
			if (method == null) { result.notImplemented(); return; }
			switch (method) {
			case "prepare" -> {
				var cacheDir = installer.getCacheDirectory();
				// getCacheDirectory already canonicalizes the cache root, so a mismatch means the
				// pilot-updates entry itself resolves elsewhere, for example through a symbolic
				// link.
				if (!cacheDir.getCanonicalFile().equals(cacheDir.getAbsoluteFile())) {
					result.error("cache_path", "Installer cache path unavailable", null);
					return;
				}
				if (!installer.getCacheDirectory().isDirectory() && !installer.getCacheDirectory().mkdirs()) {
					result.error("cache_create", "Installer cache could not be created", null);
					return;
				}
				var bytes = (Number) call.argument("bytes");
				var expected = bytes != null ? bytes.longValue() : 0L;
				// The size must be from 1 byte to 200 MiB (209,715,200 bytes). A missing argument
				// becomes 0, and this throw lands in the catch below as "unavailable".
				if (!(1 <= expected && expected <= 200L * 1024L * 1024L)) throw new IllegalArgumentException("Failed requirement.");
				// Requires more than three times the download size to be free: a 50 MiB update
				// needs over 150 MiB usable.
				if (installer.getCacheDirectory().getUsableSpace() <= expected * 3) {
					result.error("storage", "Insufficient installer space", null);
					return;
				}
				// Clears any leftover partial download and returns its path, which is the file
				// that "verify" later reads.
				installer.getPartFile().delete();
				result.success(installer.getPartFile().getPath());
			}
			case "verify", "cached" -> {
				installer.busy = true;
				installer.executor.execute(new InstallRunnable(call, installer, result));
			}
			case "permission" -> result.success(installer.canRequestInstall());
			case "requestPermission" -> {
				// Opens the per-app unknown-sources settings screen. The reply is sent at once and
				// does not reflect the user's choice, which only a later "permission" call can
				// report.
				if (!installer.canRequestInstall())
					host.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					    Uri.parse("package:" + host.getPackageName())));
				result.success(null);
			}
			case "install" -> {
				installer.busy = true;
				installer.executor.execute(new InstallRunnable(call, installer, result));
			}
			case "cleanup" -> {
				// getPackageArchiveInfo gives null when update.apk is missing or cannot be parsed,
				// and the check below then deletes it.
				var pendingInfo = host.getPackageManager().getPackageArchiveInfo(installer.getUpdateFile().getPath(), 0);
				var current = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
				installer.getPartFile().delete();
				// The pending update is kept only if it is this package with a higher version code
				// than the installed one. For example, installed 42 and pending 42 deletes it, as
				// after a finished install.
				if (pendingInfo == null || !host.getPackageName().equals(pendingInfo.packageName) ||
				    UpdateInstaller.getVersionCode(pendingInfo) <= UpdateInstaller.getVersionCode(current))
					installer.getUpdateFile().delete();
				result.success(null);
			}
			default -> result.notImplemented();
			}
			} catch (Throwable ignored) {
				installer.busy = false;
				result.error("unavailable", "Installer unavailable; check storage and permissions", null);
			}
		}
		case 1 -> {
			if ("installedBuild".equals(call.method)) {
				var info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				var sdkInt = Build.VERSION.SDK_INT;
				// Before Android P only the int versionCode exists; from P on, the long code also
				// carries the major version.
				long version = sdkInt >= Build.VERSION_CODES.P
				    ? info.getLongVersionCode() : info.versionCode;
				result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {
				    new kotlin.Pair("packageName", activity.getPackageName()),
				    new kotlin.Pair("versionCode", version),
				    new kotlin.Pair("versionName", info.versionName),
				    new kotlin.Pair("sdkInt", sdkInt)
				}));
			} else {
				result.notImplemented();
			}
		}
		default -> {
			// Any argument that is not a Boolean falls through to notImplemented.
			if ("keepScreenAwake".equals(call.method) && call.arguments instanceof Boolean) {
				if (Boolean.TRUE.equals(call.arguments))
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				result.success(null);
				return;
			}
			result.notImplemented();
		}
		}
	}
}
