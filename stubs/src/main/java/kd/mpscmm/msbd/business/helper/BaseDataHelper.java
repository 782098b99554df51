// Replacement for the supply-chain base module's base data helper (kd.mpscmm.msbd): the filter of the base data that
// organisations may use, through the host's base data service.
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataHelper {

	/** The entity's records that any of the organisations may use. */
	public static QFilter getBaseDataFilterByOrgs(String entityName, List<Long> orgIds, boolean includeSelf) {
		return BaseDataServiceHelper.getBaseDataFilter(entityName, orgIds, includeSelf);
	}
}
