// Part of the host platform stand-in (kd.bos): boots the host. It reads the app registry, sets the request context
// and runs the app starter that the registry names.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.appstart.AppStarter;

public final class Host {

	/** The app registry: one properties file on the class path (src/main/resources). */
	public static final String REGISTRY = "app-registry.properties";

	private Host() {
	}

	public static synchronized void boot() {
		Properties registry = new Properties();
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream(REGISTRY)) {
			registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("The app registry can't be read: " + REGISTRY, e);
		}
		RequestContext.set(new RequestContext(Long.parseLong(registry.getProperty("context.user")),
				Long.parseLong(registry.getProperty("context.org"))));
		try {
			AppStarter starter = (AppStarter) Class.forName(registry.getProperty("app.starter"))
					.getDeclaredConstructor().newInstance();
			starter.start();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The app starter can't be made: " + registry.getProperty("app.starter"), e);
		}
	}
}
