// Stand-in for the host platform's database route (kd.bos): the database a statement goes to, by its name ("scm",
// "sys"); the stand-in keeps one database for all routes.
package kd.bos.db;

public class DBRoute {

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
