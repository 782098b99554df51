// Replacement for the supply-chain base module's business type helper (kd.mpscmm.msbd): the business types a bill
// type of a form may use are the rows of its bill type parameter (a record of the parameter entity, such as
// pm_billtypeparameter, with formid, billtype and the entry entryentity: biztype, isdefault); the line types a
// business type may use are the rows of its entry entryentity in bd_biztype (linetype, isdefault).
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {

	private static final String ENTRY = "entryentity";
	private static final String ISDEFAULT = "isdefault";

	/** The business types the bill type may use; null where it has no parameter, which limits none. */
	public static List<Long> getAllBizTypes(String formId, Long billTypeId, String paramEntity) {
		DynamicObjectCollection rows = getBillTypeParameterRows(formId, billTypeId, paramEntity);
		return rows == null ? null : getIds(rows, "biztype");
	}

	/** The business type marked default for the bill type; null where none is. */
	public static Long getDefaultBizType(String formId, Long billTypeId, String paramEntity) {
		DynamicObjectCollection rows = getBillTypeParameterRows(formId, billTypeId, paramEntity);
		return rows == null ? null : getDefaultId(rows, "biztype");
	}

	/** The line types the business type may use; null where there is no business type. */
	public static List<Long> getAllLineTypes(Long bizTypeId) {
		DynamicObjectCollection rows = getBizTypeRows(bizTypeId);
		return rows == null ? null : getIds(rows, "linetype");
	}

	/** The line type marked default for the business type; null where none is. */
	public static Long getDefaultLineType(Long bizTypeId) {
		DynamicObjectCollection rows = getBizTypeRows(bizTypeId);
		return rows == null ? null : getDefaultId(rows, "linetype");
	}

	private static DynamicObjectCollection getBillTypeParameterRows(String formId, Long billTypeId,
			String paramEntity) {
		if (billTypeId == null) {
			return null;
		}
		QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("billtype", "=", billTypeId));
		DynamicObject parameter = BusinessDataServiceHelper.loadSingleFromCache(paramEntity, "id",
				new QFilter[] { filter });
		return parameter == null ? null : parameter.getDynamicObjectCollection(ENTRY);
	}

	private static DynamicObjectCollection getBizTypeRows(Long bizTypeId) {
		DynamicObject bizType = bizTypeId == null ? null
				: BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
		return bizType == null ? null : bizType.getDynamicObjectCollection(ENTRY);
	}

	private static List<Long> getIds(DynamicObjectCollection rows, String field) {
		List<Long> ids = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			Long id = id(row.get(field));
			if (id != null && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static Long getDefaultId(DynamicObjectCollection rows, String field) {
		for (DynamicObject row : rows) {
			if (row.getBoolean(ISDEFAULT)) {
				return id(row.get(field));
			}
		}
		return null;
	}

	/** A reference's id, whether the row holds the record or its id. */
	private static Long id(Object value) {
		Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		return id == null ? null : ((Number) id).longValue();
	}

	/** The record of the line type marked default for the business type (bd_linetype); null where none is. */
	public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
		Long lineTypeId = getDefaultLineType(bizTypeId);
		return lineTypeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
	}
}
