// Stand-in for the billing plugin's callback result; billing is not rebuilt, only the field
// that ResultFunction reads is here.
package d3;

public final class P_2 {

	/** The handler's error, if any. */
	public Throwable c;
}
