// Stand-in for the host platform's upgrade service (kd.bos): the work an app does before and after the SQL of a
// version upgrade runs; a step that an app does not take succeeds.
package kd.bos.service.upgrade;

public interface IUpgradeService {

	default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		return result;
	}

	default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		return result;
	}
}
