package kd.scmc.pm.business.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外采购: the outsourcing manufacturing orders (om_mftorder) behind purchase requisitions and orders; a row of a
 * manufacturing order whose business status is closed (treeentryentity.bizstatus "B") takes no more purchases.
 */
public class OutPurHelper {

	/** 关闭: the business status of a closed manufacturing order row. */
	public static final String BIZSTATUS_CLOSED = "B";

	private OutPurHelper() {
	}

	/** The closed ones of the manufacturing order rows, their row id as "id". */
	public static DynamicObjectCollection queryMftOrderEntry(Set<Long> mftOrderEntryIds) {
		QFilter filter = new QFilter("treeentryentity.id", "in", mftOrderEntryIds)
				.and(new QFilter("treeentryentity.bizstatus", "=", BIZSTATUS_CLOSED));
		return QueryServiceHelper.query("om_mftorder", "treeentryentity.id id", filter.toArray());
	}

	/** Why an order of a closed manufacturing order row can't run the operation. */
	public static String getMftOrderStatusValidMessage(String operateKey) {
		return "unaudit".equals(operateKey)
				? ResManager.loadKDString("对应的委外工单已关闭，不能反审核。", "OutPurHelper_0", "scmc-mm-om")
				: ResManager.loadKDString("对应的委外工单已关闭，不能审核。", "OutPurHelper_1", "scmc-mm-om");
	}

	/** The rows of the entity's bills that pass the filters: the supplier and each row's source. */
	public static DynamicObjectCollection query(String entityName, QFilter[] filters) {
		return QueryServiceHelper.query(entityName,
				"id,supplier,billentry.id,billentry.srcbillentity,billentry.srcbillentryid", filters);
	}
}
