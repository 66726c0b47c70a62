// Stand-in for the agent's user settings; Configure sets them from the key wclient_cookie_domain.
package valvadex.agent.conf;

public class ConfUser {
	public static String wclient_cookie_domain;
	public static boolean _has_wclient_cookie_domain;
}
