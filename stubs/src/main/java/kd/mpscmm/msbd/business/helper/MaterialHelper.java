// Replacement for the supply-chain base module's material helper (kd.mpscmm.msbd): a material's units are its base
// unit and the units of its unit conversions, records of bd_multimeasureunit (materialid, measureunitid).
package kd.mpscmm.msbd.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialHelper {

	/** Whether the unit is one the material may be counted in. */
	public static boolean checkUnit(Long materialId, Long baseUnitId, Long unitId) {
		if (unitId.equals(baseUnitId)) {
			return true;
		}
		QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "=", unitId));
		return !QueryServiceHelper.query("bd_multimeasureunit", "id", new QFilter[] { filter }).isEmpty();
	}
}
