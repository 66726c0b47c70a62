/*
 * Holds the plugin's settings and the attachment key that stores the trace context on an exchange.
 * The settings load once when the class initializes and reload whenever the observer registered
 * under weaving_plugin_title fires.
 */
package valvadex.agent.undertow2_2;

import io.undertow.util.AttachmentKey;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@undertow-2.2";

    public static boolean springboot_undertow_enabled = true;

    static {
        try {
            config();
            ConfObserver.add(WeaveConf.weaving_plugin_title, new Runnable() {
                @Override
                public void run() {
                    WeaveConf.config();
                }
            });
        } catch (Throwable e) {
        }
    }

    protected static void config() {
        Configure conf = Configure.getInstance();
        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
    }

	public final static AttachmentKey<TraceContext> attachedCtx = AttachmentKey.create(TraceContext.class);

}
