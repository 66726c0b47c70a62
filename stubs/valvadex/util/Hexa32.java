// Stand-in for the agent's Hexa32: a number as base-32 text, sign kept.
package valvadex.util;

public class Hexa32 {
	public static String toString32(long v) {
		return Long.toString(v, 32);
	}
}
