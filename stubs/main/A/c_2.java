// Stand-in for the Flutter engine's method call, under the name the first commit uses.
// Flutter's embedding is the host program and no registry serves it.
package A;

import java.util.Map;

public final class c_2 {

	/** The method name. */
	public final String n;
	/** The arguments. */
	public final Object o;

	public c_2(String n, Object o) {
		this.n = n;
		this.o = o;
	}

	/** One argument out of a Map of arguments; null when there are none. */
	public Object n(String key) {
		return o == null ? null : ((Map<?, ?>) o).get(key);
	}
}
