// Stand-in for the host platform's request context (kd.bos): the current user and organisation, set when the host boots.
package kd.bos.context;

public class RequestContext {

	private static volatile RequestContext current;

	private final long userId;
	private final long orgId;

	public RequestContext(long userId, long orgId) {
		this.userId = userId;
		this.orgId = orgId;
	}

	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext context) {
		current = context;
	}

	public long getCurrUserId() {
		return userId;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getOrgId() {
		return orgId;
	}
}
