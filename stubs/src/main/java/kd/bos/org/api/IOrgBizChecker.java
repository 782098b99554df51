// Stand-in for the host platform's organisation business checker (kd.bos): what an app says against an organisation
// giving up a business function (see kd.bos.host.OrgFunctions).
package kd.bos.org.api;

public interface IOrgBizChecker {

	/** Why the organisation may not give up the function; null where nothing keeps it. */
	String checkBizClear(long orgId);
}
