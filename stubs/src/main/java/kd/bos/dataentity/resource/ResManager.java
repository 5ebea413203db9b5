/*
 * Stand-in for the platform's multi-language resources: there is one language, the given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
