// Stand-in for the agent's Configure: a properties file (system property valvadex.config), read again when it changes.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfUser;
import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static Configure instance;
	private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
	private Properties props = new Properties();
	private long lastModified;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.read();
			Thread t = new Thread(instance::watch, "valvadex-conf");
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	private void watch() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (file.lastModified() != lastModified) {
				read();
				ConfObserver.run();
			}
		}
	}

	private void read() {
		lastModified = file.lastModified();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (Exception e) {
			// No file: every key takes its default.
		}
		props = p;
		ConfUser.wclient_cookie_domain = p.getProperty("wclient_cookie_domain");
		ConfUser._has_wclient_cookie_domain = ConfUser.wclient_cookie_domain != null;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = props.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}
}
