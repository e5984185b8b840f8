/*
 * Holds the installer state shared by the channel handler and InstallRunnable: the host activity,
 * a single-thread executor that runs the verification jobs one after another, and the busy flag.
 * It derives the fixed cache paths for the partial and the verified download. It reports whether
 * this app may request package installs, and it checks a downloaded archive against the size,
 * hash, version and signer sent by the Dart side.
 */
package app.installer;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import io.flutter.plugin.common.MethodCall;

import net.cogniflows.read_classics.MainActivity;

public final class UpdateInstaller {

	/**
	 * Only builds whose package name is in this set accept installer calls.
	 */
	public static final Set<String> allowedPackages = kotlin.collections.SetsKt.setOf(new String[] {"net.cogniflows.read_classics.pilot", "app.readclassics.direct"});

	public final Activity activity;
	public final ExecutorService executor;
	/**
	 * Set true on the UI thread before a job is dispatched, and cleared when the job replies or
	 * when the handler catches an error.
	 */
	public boolean busy;

	public UpdateInstaller(MainActivity activity) {
		this.activity = activity;
		// A single worker thread means verify, cached and install jobs never hash or rename files
		// at the same time.
		executor = Executors.newSingleThreadExecutor();
	}

	public final File getUpdateFile() throws IOException {
		return new File(getCacheDirectory(), "update.apk");
	}

	public final File getCacheDirectory() throws IOException {
		var cacheDir = activity.getCacheDir();
		// Canonicalizing the cache root first lets the handler compare the canonical and absolute
		// forms of this child to detect a redirected pilot-updates entry.
		return new File(cacheDir.getCanonicalFile(), "pilot-updates");
	}

	public final File getPartFile() throws IOException {
		return new File(getCacheDirectory(), "update.part");
	}

	public final boolean canRequestInstall() {
		// Before Android O, unknown-source installs are not a per-app permission, so true is
		// returned.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
		    activity.getPackageManager().canRequestPackageInstalls();
	}

	/**
	 * Checks size, SHA-256, package name, version, signing certificate and minimum SDK
	 * of the downloaded archive; throws IllegalArgumentException when any check fails.
	 */
	public final void verifyDownload(File source, MethodCall call) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
		// A missing numeric argument becomes 0, which the range check below rejects. Null strings
		// are replaced so the matcher and equals calls never receive null.
		var bytes = (Number) call.argument("bytes");
		var declared = bytes != null ? bytes.longValue() : 0L;
		var versionCode = (Number) call.argument("versionCode");
		var expectedVersion = versionCode != null ? versionCode.longValue() : 0L;
		var expectedSha256 = (String) call.argument("sha256");
		if (expectedSha256 == null) expectedSha256 = "";
		var expectedSigner = (String) call.argument("certificateSha256");
		if (expectedSigner == null) expectedSigner = "";

		if (!(1 <= declared && declared <= 200L * 1024L * 1024L)) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		// Only lowercase hex is accepted, which is the form ResultFunction produces, so an
		// uppercase hash fails.
		if (!Pattern.compile("[a-f0-9]{64}").matcher(expectedSha256).matches()) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		// A missing file throws an exception other than IllegalArgumentException, which
		// InstallRunnable reports as "io" rather than "verification".
		if (!source.exists()) {
			throw new FileNotFoundException("Installer cache was removed");
		}
		// The canonical-path test rejects a source reached through a symbolic link. The length
		// must equal the declared size exactly before any hashing starts.
		if (!source.getCanonicalFile().equals(source.getAbsoluteFile()) || !source.isFile() ||
		    source.length() != declared) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		var digest = MessageDigest.getInstance("SHA-256");
		try (var input = new FileInputStream(source)) {
			var buffer = new byte[64 * 1024];
			while (true) {
				var read = input.read(buffer);
				if (read < 0) break;
				digest.update(buffer, 0, read);
			}
		}
		// Joins the two hex digits of each digest byte with no separator, prefix, postfix or
		// limit.
		var sha256 = kotlin.collections.ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...",
		    new ResultFunction(0));
		if (!sha256.equals(expectedSha256)) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		// The signing-data flag differs by release; getSignatureDigests reads the field that
		// matches it.
		var flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
		    PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		var current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags);
		var update = activity.getPackageManager().getPackageArchiveInfo(source.getPath(), flags);
		if (update == null) throw new IllegalArgumentException("Invalid archive");
		// The archive must be this package at exactly the declared version, and that version must
		// be above the installed one: installed 41 and declared 42 passes, declared 41 fails. Its
		// signer set must equal the installed app's set and be exactly the one declared
		// certificate. Its minSdkVersion must not exceed the device's, and missing applicationInfo
		// counts as unsupported.
		if (!activity.getPackageName().equals(update.packageName) ||
		    getVersionCode(update) != expectedVersion ||
		    expectedVersion <= getVersionCode(current) ||
		    !getSignatureDigests(update).equals(getSignatureDigests(current)) ||
		    !getSignatureDigests(update).equals(Collections.singleton(expectedSigner)) ||
		    ((update.applicationInfo != null ? update.applicationInfo.minSdkVersion : Integer.MAX_VALUE)
		        > Build.VERSION.SDK_INT)) {
			throw new IllegalArgumentException("Failed requirement.");
		}
	}

	/**
	 * P and later return the long code; earlier releases only have the int field.
	 */
	public static long getVersionCode(PackageInfo packageInfo) {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
	        ? packageInfo.getLongVersionCode()
	        : packageInfo.versionCode;
	}

	/** SHA-256 hex digests of the package's signing certificates. */
	public static Set<String> getSignatureDigests(PackageInfo packageInfo) throws NoSuchAlgorithmException {
	    Signature[] signatures;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	        SigningInfo signingInfo = packageInfo.signingInfo;
	        // On P and later only the current APK signers are compared, not earlier signers kept
	        // in the signing history.
	        signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
	    } else {
	        signatures = packageInfo.signatures;
	    }
	    // Without signing data an empty set is returned, which can never equal the singleton
	    // expected signer.
	    if (signatures == null) {
	        return kotlin.collections.SetsKt.emptySet();
	    }
	    List<String> digests = new ArrayList<>(signatures.length);
	    for (Signature signature : signatures) {
	        byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
	        digests.add(kotlin.collections.ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", new ResultFunction(1)));
	    }
	    // Turning the list into a set drops duplicate certificates and makes the comparison
	    // independent of order.
	    return kotlin.collections.CollectionsKt.toSet(digests);
	}
}
