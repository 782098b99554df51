// Part of the host platform stand-in (kd.bos): boots the host. It reads the app registry, sets the request context
// and runs the app starter that the registry names.
package kd.bos.host;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.appstart.AppStarter;

public final class Host {

	private Host() {
	}

	public static synchronized void boot() {
		Registry.load();
		RequestContext.set(new RequestContext(Long.parseLong(Registry.get("context.user")),
				Long.parseLong(Registry.get("context.org"))));
		AppStarter starter = Registry.create(Registry.get("app.starter"));
		starter.start();
	}
}
