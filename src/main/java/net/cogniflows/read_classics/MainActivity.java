/*
 * Registers three channel handlers once the activity is created, all built from
 * InstallerChannelHandler and told apart only by the kind number, and holds the one
 * UpdateInstaller whose files and executor the tests reach.
 */
package net.cogniflows.read_classics;

import android.app.Activity;
import android.os.Bundle;

import app.installer.InstallerChannelHandler;
import app.installer.UpdateInstaller;

import flutter.MethodChannels;

/**
 * Hosts the Flutter screens and registers the update installer (0), installed build info (1)
 * and keep-screen-awake (2) channels.
 */
public class MainActivity extends Activity {

	/**
	 * Built along with the activity; the public field lets handlers given this activity, and the
	 * tests, reach the part and update file paths and the executor.
	 */
	public final UpdateInstaller installer = new UpdateInstaller(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MethodChannels.register("net.cogniflows.read_classics/installer", new InstallerChannelHandler(this, 0));
		MethodChannels.register("net.cogniflows.read_classics/build", new InstallerChannelHandler(this, 1));
		MethodChannels.register("net.cogniflows.read_classics/screen", new InstallerChannelHandler(this, 2));
	}
}
