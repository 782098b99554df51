package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.vmi.common.enums.VMISettleExcutedStatusEnum;

/**
 * 物权转移单回写: writes a settlement's progress back to the transfer bill rows (pm_transferbill billentry): their
 * executed status and, where given, the quantities settled, added to what they already hold (a reversal gives them
 * negative).
 */
public class TransferBillHelper {

	public static void changeTransferBillExcutedStatusAndQty(Set<Long> entryIds, VMISettleExcutedStatusEnum status,
			Map<Long, Map<String, BigDecimal>> qtyMap) {
		if (entryIds == null || entryIds.isEmpty()) {
			return;
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load("pm_transferbill",
				"billentry.excutedstatus,billentry.excutedqty,billentry.excutedbaseqty,billentry.excutedauxqty",
				new QFilter[] { new QFilter("billentry.id", "in", entryIds) });
		for (DynamicObject bill : bills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				Object entryId = entry.getPkValue();
				if (!entryIds.contains(entryId)) {
					continue;
				}
				entry.set("excutedstatus", status.getValue());
				Map<String, BigDecimal> qtys = qtyMap == null ? null : qtyMap.get(entryId);
				if (qtys != null) {
					qtys.forEach((field, qty) -> entry.set(field,
							entry.getBigDecimal(field).add(qty == null ? BigDecimal.ZERO : qty)));
				}
			}
		}
		SaveServiceHelper.save(bills);
	}
}
