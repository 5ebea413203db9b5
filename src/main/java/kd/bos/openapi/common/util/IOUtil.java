package kd.bos.openapi.common.util;

public class IOUtil {

	/**
	 * Closes what is there and ignores what closing throws.
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
			// nothing to do: the resource is given up either way
		}
	}
}
