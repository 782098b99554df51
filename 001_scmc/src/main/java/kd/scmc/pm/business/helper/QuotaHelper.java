package kd.scmc.pm.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 配额: the quota pattern the purchase quotas work in, as the quota pattern form saves it (t_pm_quotapattern): "A"
 * quota schemes and their assignments, "B" purchase quotas and the quota calculation of the base-data module.
 */
public class QuotaHelper {

	/**
	 * The quota pattern saved; empty where none is.
	 */
	public static String queryQuotaParam() {
		String pattern = "";
		try (DataSet rows = DB.queryDataSet("pm_quotapattern", new DBRoute("scm"),
				"select fquotapattern from t_pm_quotapattern")) {
			while (rows.hasNext()) {
				pattern = rows.next().getString("fquotapattern");
			}
		}
		return pattern == null ? "" : pattern;
	}
}
