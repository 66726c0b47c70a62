// Stand-in for the agent's throttle settings.
package valvadex.agent.conf;

public class ConfThrottle {
	public static String throttle_rejected_html_content_type = "text/html";
}
