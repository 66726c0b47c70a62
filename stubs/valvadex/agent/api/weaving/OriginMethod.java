// Stand-in for the agent's OriginMethod: Weaver turns each call into a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		return null;
	}
}
