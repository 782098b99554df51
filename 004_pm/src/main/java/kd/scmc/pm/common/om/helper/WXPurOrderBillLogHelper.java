/*
 * Builds the text of a change log. The order's header is compared with the change bill's header
 * field by field. Then each row of the change bill's material and payment entries is logged by its
 * change type, and an updated row is compared with the order row that its source id names. Values
 * are turned into text first, and a field is logged only where the two texts differ.
 */
package kd.scmc.pm.common.om.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.pm.common.om.enums.ChangeTypeEnum;

/**
 * 委外订单变更日志: what a change bill changes on its outsourcing order, a line per change, for the change log
 * (pm_om_xpurorderbilllog), by part: the header (pm_om_purorderbill), the material rows (billentry) and the payment
 * plan (purbillentry_pay).
 */
public class WXPurOrderBillLogHelper {

	private static final String[] HEAD_FIELDS = { "comment", "operatorgroup", "operator", "dept", "linkman",
			"provideraddress", "providerlinkman", "address", "totalamount", "totaltaxamount", "totalallamount" };
	private static final String[] ENTRY_FIELDS = { "qty", "baseqty", "auxqty", "price", "priceandtax", "taxrate",
			"amount", "taxamount", "amountandtax", "discountamount", "entrycomment", "deliverdate", "iscontrolqty",
			"receiveqtyup", "receiveqtydown", "receiverateup", "receiveratedown" };
	private static final String[] PAY_FIELDS = { "payname", "paydate", "payrate", "payamount", "isprepay" };

	private WXPurOrderBillLogHelper() {
	}

	/** The changes of the change bill against its order, as text by part. */
	public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject srcBill, DynamicObject xBill) {
		// All three parts are always put, each as an empty string where nothing changed.
		Map<String, String> log = new HashMap<>(4);
		StringBuilder head = new StringBuilder();
		compare(head, ResManager.loadKDString("表头", "WXPurOrderBillLogHelper_0", "scmc-mm-om"), srcBill, xBill,
				HEAD_FIELDS);
		log.put("pm_om_purorderbill", head.toString());
		log.put("billentry", compareRows(srcBill, xBill, "billentry", "sourceentryid", "entrychangetype", ENTRY_FIELDS,
				ResManager.loadKDString("物料明细", "WXPurOrderBillLogHelper_1", "scmc-mm-om")));
		log.put("purbillentry_pay", compareRows(srcBill, xBill, "purbillentry_pay", "sourcepayentryid",
				"payentrychangetype", PAY_FIELDS,
				ResManager.loadKDString("付款计划", "WXPurOrderBillLogHelper_2", "scmc-mm-om")));
		return log;
	}

	private static String compareRows(DynamicObject srcBill, DynamicObject xBill, String entry, String sourceField,
			String changeTypeField, String[] fields, String part) {
		StringBuilder text = new StringBuilder();
		DynamicObjectCollection xRows = xBill.getDynamicObjectCollection(entry);
		for (int i = 0; i < xRows.size(); i++) {
			DynamicObject xRow = xRows.get(i);
			// The row number is the row's place in the change bill, counted from 1, not its seq,
			// so the third payment row reads 付款计划第3行.
			String where = String.format(ResManager.loadKDString("%1$s第%2$s行", "WXPurOrderBillLogHelper_3",
					"scmc-mm-om"), part, i + 1);
			String changeType = xRow.getString(changeTypeField);
			if (ChangeTypeEnum.ADDNEW.getCode().equals(changeType)) {
				text.append(where).append(ResManager.loadKDString("：新增", "WXPurOrderBillLogHelper_4", "scmc-mm-om"))
						.append('\n');
			} else if (ChangeTypeEnum.CANCEL.getCode().equals(changeType)) {
				text.append(where).append(ResManager.loadKDString("：取消", "WXPurOrderBillLogHelper_5", "scmc-mm-om"))
						.append('\n');
			} else if (ChangeTypeEnum.UPDATE.getCode().equals(changeType)) {
				compare(text, where, row(srcBill.getDynamicObjectCollection(entry), xRow.getLong(sourceField)), xRow,
						fields);
			}
		}
		return text.toString();
	}

	/**
	 * This is a linear search by id that returns null when the order has no such row. Compare then
	 * treats every old value as empty, so each field of the change row that shows as non-empty is
	 * logged.
	 */
	private static DynamicObject row(DynamicObjectCollection rows, long id) {
		for (DynamicObject row : rows) {
			if (row.getLong("id") == id) {
				return row;
			}
		}
		return null;
	}

	/** A line "where field: old -> new" for each field whose value differs. */
	private static void compare(StringBuilder text, String where, DynamicObject before, DynamicObject after,
			String[] fields) {
		for (String field : fields) {
			String old = before == null ? "" : show(before.get(field));
			String now = show(after.get(field));
			// Values are compared as shown text, so 10.00 against 10 counts as no change.
			if (!Objects.equals(old, now)) {
				text.append(where).append(' ').append(field).append(": ").append(old).append(" -> ").append(now)
						.append('\n');
			}
		}
	}

	private static String show(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject record = (DynamicObject) value;
			// A reference shows its name, or its primary key when the name is empty.
			return record.getString("name").isEmpty() ? String.valueOf(record.getPkValue()) : record.getString("name");
		}
		if (value instanceof BigDecimal) {
			// Trailing zeros are dropped, so 12.500 prints 12.5, and 100.00 prints 100 rather than
			// 1E+2.
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		// Null shows as empty, the same as an empty string, so null against an empty value is no
		// change.
		return value == null ? "" : value.toString();
	}
}
