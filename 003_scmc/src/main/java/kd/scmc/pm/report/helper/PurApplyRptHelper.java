package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.utils.DateUtil;

/**
 * 采购申请执行报表: the columns that the requisition report reads of each bill along the chain from a requisition
 * line to the purchase order lines made of it (directly or through a contract) and to the lines downstream of those
 * (receipt notices, receipts, inbound bills, refund applications and returns), and the filter of the requisitions.
 * A downstream line is joined to its source line by the source entry id it holds (srcbillentryid): the aliases
 * "srcbillid", "poid" and "pojoinpurrecid" hold that id, the aliases of the line ids the line's own id.
 */
public class PurApplyRptHelper {

	/** The requisitions of the organisation (headorg), of the business dates and, where chosen, of the bills. */
	public static List<QFilter> getFilters(FilterInfo filterInfo) {
		List<QFilter> filters = new ArrayList<>();
		Object org = filterInfo.getValue("headorg");
		if (org != null) {
			filters.add(new QFilter("org", "in", ids(org)));
		}
		Date startDate = filterInfo.getDate("startdate");
		if (startDate != null) {
			filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false)));
		}
		Date endDate = filterInfo.getDate("enddate");
		if (endDate != null) {
			filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(endDate, true)));
		}
		Object bills = filterInfo.getValue("selectbill");
		if (bills != null && !ids(bills).isEmpty()) {
			filters.add(new QFilter("id", "in", ids(bills)));
		}
		return filters;
	}

	/** The ids a filter value holds: an id, a record, or a collection or array of them. */
	private static List<Object> ids(Object value) {
		List<Object> ids = new ArrayList<>();
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
		for (Object item : values) {
			ids.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
		}
		return ids;
	}

	/** Of a requisition line: the bill, the line (purapplyid) and what it asks for. */
	public static String getPurApplyFields() {
		return "id, org, billno, billtype, biztime, dept, bizuser, billentry.id as purapplyid, "
				+ "billentry.material.masterid as materialmasterid, billentry.auxpty as auxpty, "
				+ "billentry.unit as unit, billentry.applyqty as applyqty, billentry.qty as qty, "
				+ "billentry.project as project";
	}

	/** Of a contract line made of a requisition line. */
	public static String getSelectField2Conm() {
		return "billno as conmbillno, biztime as conmbiztime, billentry.qty as conmqty, billentry.unit as conmunit, "
				+ "billentry.id as conmid, billentry.srcbillentryid as srcbillid";
	}

	/** Of a purchase order line made of a requisition or contract line. */
	public static String getSelectField2orderbill() {
		return "billno as pobillno, billentry.qty as poqty, billentry.unit as pounit, biztime as pobiztime, "
				+ "supplier as posupplier, billentry.id as poid, billentry.srcbillentryid as srcbillid";
	}

	/** Of a receipt notice line made of an order line (poid). */
	public static String getSelectField2PurReceiveNotice() {
		return "billno as purrecnocbillno, billentry.qty as purrecnocqty, billentry.unit as purrecnocunit, "
				+ "billentry.id as purrnid, billentry.srcbillentryid as poid";
	}

	/** Of a receipt line made of a receipt notice line (srcbillid) or of an order line (poid). */
	public static String getSelectField2PurReceivebill() {
		return "billno as purreceivebillno, billentry.qty as purreceiveqty, billentry.unit as purreceiveunit, "
				+ "billentry.id as purreceiveid, billentry.srcbillentryid as srcbillid, billentry.srcbillentryid as poid";
	}

	/** Of an inbound line made of a receipt line. */
	public static String getSelectField2inorderbill() {
		return "billno as purinbillno, billentry.qty as purinqty, billentry.unit as purinunit, "
				+ "billentry.id as purinid, billentry.srcbillentryid as pojoinpurrecid";
	}

	/** Of an inbound line made of an order line (poid). */
	public static String getSelectField2returnBill() {
		return "billno as purinbillno, billentry.qty as purinqty, billentry.unit as purinunit, "
				+ "billentry.id as purinid, billentry.srcbillentryid as poid";
	}

	/** Of a return line (an inbound line of negative quantity) made of an inbound or refund application line. */
	public static String getSelectField2returnorderbill() {
		return "billno as returnbillno, billentry.qty as returnqty, billentry.unit as returnunit, "
				+ "billentry.srcbillentryid as srcbillid";
	}

	/** Of a refund application line made of an order line (poid). */
	public static String getSelectField2ReFundApply() {
		return "billno as refundapplyno, billentry.qty as refundapplyqty, billentry.unit as refundapplyunit, "
				+ "billentry.id as refunid, billentry.srcbillentryid as poid";
	}
}
