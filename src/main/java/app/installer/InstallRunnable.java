/*
 * Runs one installer request in two stages. A first instance on the installer's executor verifies
 * the cached archive and, for "verify", renames the partial download into place. It then posts a
 * second instance to the UI thread, which answers the Flutter result and, for "install", launches
 * a system installer through an explicit intent. The busy flag, set by the channel handler before
 * dispatch, is cleared on the UI thread on each completion path shown.
 */
package app.installer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.system.Os;

import java.util.ArrayList;
import java.util.Set;

/**
 * Kind 0 verifies the download on the executor; kind 1 finishes on the UI thread
 * and, for "install", opens the system package installer.
 */
public final class InstallRunnable implements Runnable {

	public final int kind;
	public final MethodCall call;
	public final UpdateInstaller installer;
	public final Result result;

	/**
	 * The argument order picks the stage: (call, installer, result) builds the executor stage,
	 * kind 0.
	 */
	public InstallRunnable(MethodCall call, UpdateInstaller installer, Result result) {
		this.kind = 0;
		this.call = call;
		this.installer = installer;
		this.result = result;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0 -> {
		try {
			// "verify" checks the fresh partial download, while "cached" and "install" re-check
			// the already renamed update.apk, so an install re-runs verifyDownload before the
			// installer opens.
			var source = "verify".equals(call.method) ?
			    installer.getPartFile() : installer.getUpdateFile();
			// A missing cached update is not an error and gets a null reply, whereas a verified
			// one gets TRUE from the UI stage.
			if ("cached".equals(call.method) && !source.exists())
				installer.activity.runOnUiThread(() -> {
					installer.busy = false;
					result.success(null);
				});
			else {
			installer.verifyDownload(source, call);
			if ("verify".equals(call.method))
				Os.rename(installer.getPartFile().getPath(), installer.getUpdateFile().getPath());
			installer.activity.runOnUiThread(
			    new InstallRunnable(installer, call, result));
			}
		} catch (Throwable error) {
			// Deletes the file that failed, so a later "cached" or "install" call cannot pick it
			// up again.
			try { ("verify".equals(call.method) ?
			    installer.getPartFile() : installer.getUpdateFile()).delete(); } catch (Throwable ignored) {}
			// verifyDownload throws IllegalArgumentException for failed checks; anything else,
			// such as a removed file or a read error, is reported as "io".
			var code = error instanceof IllegalArgumentException ? "verification" : "io";
			installer.activity.runOnUiThread(() -> {
				installer.busy = false;
				result.error(code, "Installer could not verify the update", null);
			});
		}
		}
		default -> {
			installer.busy = false;
			var host = installer.activity;
			try {
				if ("install".equals(call.method)) {
					// Missing install permission, or a finishing or destroyed host that can no
					// longer start activities, is turned into the generic "install" error below.
					if (!installer.canRequestInstall() || host.isFinishing() || host.isDestroyed()) {
						throw new IllegalStateException("Check failed.");
					}
					Uri uri = androidx.core.content.FileProvider.getUriForFile(host, host.getPackageName() + ".pilot-updates", installer.getUpdateFile());
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The system-only and default-category flags apply to both queries. The loop
					// then takes the first APK viewer that is a FLAG_SYSTEM app and whose package
					// also answers INSTALL_PACKAGE.
					var queryFlags = PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY;
					var installers = host.getPackageManager()
					    .queryIntentActivities(new Intent("android.intent.action.INSTALL_PACKAGE")
					    .setDataAndType(uri, "application/vnd.android.package-archive"), queryFlags);
					ArrayList<String> installerPackages = new ArrayList<>(installers.size());
					for (ResolveInfo info : installers) {
						installerPackages.add(info.activityInfo.packageName);
					}
					Set<String> systemInstallers = kotlin.collections.CollectionsKt.toSet(installerPackages);
					// First system app that can view the APK and also handles INSTALL_PACKAGE
					ResolveInfo target = null;
					for (ResolveInfo candidate : host.getPackageManager().queryIntentActivities(intent, queryFlags)) {
						ActivityInfo activityInfo = candidate.activityInfo;
						if ((activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
						    && systemInstallers.contains(activityInfo.packageName)) {
							target = candidate;
							break;
						}
					}
					if (target == null) {
						throw new IllegalStateException("No system installer");
					}
					// Setting the class makes the intent explicit, so no chooser appears and only
					// that system activity gets the URI read grant.
					intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
					host.startActivity(intent);
				}
				// Calls other than "install", such as "verify" or "cached" with the file present,
				// reach here directly and reply TRUE.
				result.success(Boolean.TRUE);
			} catch (Throwable error) {
				result.error("install", "Android could not open the installer", null);
			}
		}
		}
	}

	/**
	 * The reversed argument order (installer, call, result) builds the UI stage, kind 1.
	 */
	public InstallRunnable(UpdateInstaller installer, MethodCall call, Result result) {
		this.kind = 1;
		this.installer = installer;
		this.call = call;
		this.result = result;
	}


}
