// Stand-in for the Flutter engine's method call handler, under the name the first commit uses.
package X2;

import android.content.pm.PackageManager;

public interface n_2 {

	void k(A.c_2 call, W2.j_2 result) throws PackageManager.NameNotFoundException;
}
