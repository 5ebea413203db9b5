/*
 * Stand-in for the platform's value conversions.
 */
package kd.bos.isc.util.dt;

public class D {

	public static String s(Object o) {
		return o == null ? null : o.toString();
	}

	public static int i(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}
}
