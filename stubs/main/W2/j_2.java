// Stand-in for the Flutter engine's method call result, under the name the first commit uses.
package W2;

public interface j_2 {

	/** Success. */
	void a(Object value);

	/** Not implemented. */
	void b();

	/** Error. */
	void c(String code, String message, Object details);
}
