/*
 * Builds a purchase-application tracking report: each application line is followed to its purchase
 * orders, either directly or through a purchase contract, and then down to receipt notices,
 * receipts, inbound bills, refund applications and returns. query first assembles
 * application-to-order rows, then unions four order-to-return chains that share one 16-column
 * shape, and left-joins the two on poid. The three field filters and the start-date filter built
 * in query are reused by every downstream lookup, so each of them only sees audited bills dated on
 * or after the start date. A final projection renames columns and flips the sign of return
 * quantities.
 */
package kd.scmc.pm.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.report.helper.PurApplyRptHelper;
import kd.scmc.pm.utils.DateUtil;

/**
 * Report data plugin whose query method returns one DataSet for the list; the private builders are
 * only called from query and hold no state between calls apart from the three shared filters.
 */
public class PurApplyRptQuery extends AbstractReportListDataPlugin {

	/**
	 * Shared by every downstream query, so bills in any other status never reach the report.
	 */
	private QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
	/**
	 * Applied only to the return lookups against im_purinbill, so a return is an inbound-bill
	 * entry with a negative quantity.
	 */
	private QFilter qtyLessThanZeroFilter = new QFilter("billentry.qty", "<", BigDecimal.ZERO);
	/**
	 * Also applied only to the return lookups, excluding rows whose isvirtualbill flag is true.
	 */
	private QFilter isVirtualBillFilter = new QFilter("isvirtualbill", "=", false);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object extra) {

		// The same FilterInfo supplies both the application-bill filters and the start date.
		FilterInfo filterInfo = reportQueryParam.getFilter();
		// These filters are used only on the application-bill query in getAllPr2PoDataSet, not on
		// the downstream bills.
		List<QFilter> filters = PurApplyRptHelper.getFilters(filterInfo);

		Date startDate = filterInfo.getDate("startdate");
		// One date filter on biztime is shared by every contract, order, notice, receipt, inbound,
		// refund and return query.
		QFilter startDateFilter = new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false));
		DataSet allPr2PoDataSet = getAllPr2PoDataSet(filters, startDateFilter);

		// Every branch of this union carries poid, the key that ties it back to an order row.
		DataSet all2ReturnDateSet = getAll2ReturnDataSet(startDateFilter);

		// Left join on poid keeps application lines that have no downstream documents, leaving
		// those columns null. An order matched by several chain rows repeats once per row: an
		// order with two receipt rows and one refund row gives three report rows.
		DataSet result = allPr2PoDataSet.leftJoin(all2ReturnDateSet).on("poid", "poid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty",
						"purrecnocunit", "org",
						"billno", "billtype", "biztime", "dept", "bizuser", "auxpty", "materialmasterid", "unit",
						"applyqty", "qty", "project", "conmbillno", "conmunit", "conmqty", "conmbiztime", "pobillno",
						"pounit", "poqty", "pobiztime", "supplier", "purinbillno", "purinunit", "purinqty",
						"returnbillno", "returnunit", "returnqty", "refundapplyno", "refundapplyunit", "refundapplyqty",
						"purreceivebillno", "purreceiveunit", "purreceiveqty" }).finish();

		// Applies the renames and sign change defined in getShowField.
		result = result.select(getShowField());
		return result;
	}

	// 采购订单下游各链路（收料通知单、收货单、入库单、退料申请单）到采购退料单的合并结果
	private DataSet getAll2ReturnDataSet(QFilter startDateFilter) {
		// 收料通知单
		DataSet purRNPurRec2PurRetrun = getPurRNPurRec2PurRetrun(startDateFilter);

		// Direct order-to-receipt chain, with the notice columns null.
		DataSet purRec2PurRetrun = getPurRec2PurRetrun(startDateFilter);

		// Order-to-inbound chain that skips receipt bills.
		DataSet purIn2PurRetrun = getPurIn2PurRetrun(startDateFilter);

		// Order-to-refund-application chain.
		DataSet purRefund2PurRetrun = getPurRefund2PurRetrun(startDateFilter);

		// Each branch ends with a select of the same 16 columns in the same order, which this
		// union depends on; a column added to one branch must be added to all four.
		DataSet union = purRec2PurRetrun.union(purIn2PurRetrun).union(purRefund2PurRetrun).union(purRNPurRec2PurRetrun);

		return union;
	}

	// 采购入库单关联采购退料单，退料数量为负数
	private DataSet getPurIn2PurRetrun(QFilter startDateFilter) {

		// 采购单-》采购入库单
		QFilter po2PurInFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// Inbound bills whose entries name a purchase order as their source.
		DataSet po2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnBill(),
				new QFilter[] { auditFilter, po2PurInFilter, startDateFilter }, null);

		QFilter purIn2PurReturnFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
		// Return rows are inbound-bill entries sourced from another inbound bill.
		DataSet purIn2PurReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purIn2PurReturnFilter, qtyLessThanZeroFilter, isVirtualBillFilter,
						startDateFilter },
				null);

		// Left join keeps inbound bills with no return, with null return fields.
		DataSet purIn2PurReturnDataSet = po2PurIn.leftJoin(purIn2PurReturn).on("purinid", "srcbillid")
				.select(new String[] { "returnbillno", "returnqty", "returnunit", "purinbillno", "purinqty",
						"purinunit", "poid" })
				.finish();

		// The three addNullField calls pad the columns this chain lacks so the row shape matches
		// the other union branches.
		purIn2PurReturnDataSet = purIn2PurReturnDataSet
				.addNullField(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit" });

		purIn2PurReturnDataSet = purIn2PurReturnDataSet
				.addNullField(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit" });

		purIn2PurReturnDataSet = purIn2PurReturnDataSet
				.addNullField(new String[] { "purreceivebillno", "purreceiveqty", "purreceiveunit" });

		// Fixes the column order to the shared union layout.
		purIn2PurReturnDataSet = purIn2PurReturnDataSet.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit",
				"purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
				"returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });

		return purIn2PurReturnDataSet;
	}

	// 采购退料申请单关联采购退料单
	private DataSet getPurRefund2PurRetrun(QFilter startDateFilter) {
		// 采购单-》退料申请单
		QFilter po2PurReFundFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// Refund applications sourced directly from purchase orders.
		DataSet refundApply4PurOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pm_purrefundapplybill", PurApplyRptHelper.getSelectField2ReFundApply(),
				new QFilter[] { auditFilter, po2PurReFundFilter, startDateFilter }, null);

		QFilter purRefund2PurRetrunFilter = new QFilter("billentry.srcbillentity", "=", "pm_purrefundapplybill");
		// Returns are again read from im_purinbill, this time sourced from a refund application.
		DataSet purRefund2PurRetrun = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purRefund2PurRetrunFilter, qtyLessThanZeroFilter, isVirtualBillFilter,
						startDateFilter },
				null);

		// Refund applications without a return keep null return fields.
		DataSet refund2PurReturnDataSet = refundApply4PurOrder.leftJoin(purRefund2PurRetrun).on("refunid", "srcbillid")
				.select(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit", "returnbillno",
						"returnqty", "returnunit", "poid" })
				.finish();

		// Pads notice, inbound and receipt columns, which this chain does not reach.
		refund2PurReturnDataSet = refund2PurReturnDataSet
				.addNullField(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit" });

		refund2PurReturnDataSet = refund2PurReturnDataSet
				.addNullField(new String[] { "purinbillno", "purinqty", "purinunit" });

		refund2PurReturnDataSet = refund2PurReturnDataSet
				.addNullField(new String[] { "purreceivebillno", "purreceiveqty", "purreceiveunit" });
		// Same column order as the other union branches.
		refund2PurReturnDataSet = refund2PurReturnDataSet.select(new String[] {"purrecnocbillno", "purrecnocqty", "purrecnocunit",
				"purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit",
				"returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });
		return refund2PurReturnDataSet;
	}

	// 采购订单-》采购收料通知单-》采购收货单-》采购入库单-》采购退料单
	private DataSet getPurRNPurRec2PurRetrun(QFilter startDateFilter) {
		// 采购单-》收料通知单
		QFilter PurPNFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// Receipt notices raised from purchase orders; their poid carries the order key to the end
		// of the chain.
		DataSet purPurRN = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_receiptnotice",
				PurApplyRptHelper.getSelectField2PurReceiveNotice(),
				new QFilter[] { auditFilter, PurPNFilter, startDateFilter }, null);

		// 收料通知单-》收货单
		QFilter po2PurRecFilter = new QFilter("billentry.srcbillentity", "=", "pm_receiptnotice");
		// Despite its name, this query reads receipt bills sourced from receipt notices, not from
		// orders.
		DataSet po2PurRec = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
				PurApplyRptHelper.getSelectField2PurReceivebill(),
				new QFilter[] { auditFilter, po2PurRecFilter, startDateFilter }, null);

		// 采购收货单-》采购入库单
		QFilter purRec2PurInFilter = new QFilter("billentry.srcbillentity", "=", "im_purreceivebill");
		// Inbound bills sourced from receipt bills.
		DataSet purRec2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2inorderbill(),
				new QFilter[] { auditFilter, purRec2PurInFilter, startDateFilter }, null);

		// 采购入库单-》采购退料单
		QFilter purIn2PurRetrunFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
		// Returns sourced from inbound bills, with the same negative-quantity and non-virtual
		// filters.
		DataSet purIn2PurRetrun = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purIn2PurRetrunFilter, qtyLessThanZeroFilter, isVirtualBillFilter,
						startDateFilter },
				null);

		// join
		DataSet purRecNocLeftJoinPurInDataSet = purPurRN.leftJoin(po2PurRec).on("purrnid", "srcbillid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "purreceivebillno",
						"purreceiveqty", "purreceiveunit", "purreceiveid", "poid" })
				.finish();

		// join
		DataSet purRecLeftJoinPurInDataSet = purRecNocLeftJoinPurInDataSet.leftJoin(purRec2PurIn)
				.on("purreceiveid", "pojoinpurrecid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty",
						"purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "purinid", "poid" })
				.finish();

		// join
		DataSet purRec2PurReturnDataSet = purRecLeftJoinPurInDataSet.leftJoin(purIn2PurRetrun).on("purinid", "srcbillid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno",
						"purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "returnbillno",
						"returnqty", "returnunit", "poid" })
				.finish();

		// Refund applications belong to a separate chain, so their columns are null here.
		purRec2PurReturnDataSet = purRec2PurReturnDataSet
				.addNullField(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit" });

		// Reorders to the shared union layout.
		purRec2PurReturnDataSet = purRec2PurReturnDataSet.select(new String[] {"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno",
				"purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "returnbillno",
				"returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });

		return purRec2PurReturnDataSet;
	}

	// 采购订单-》采购收货单-》采购入库单-》采购退料单，未关联的下游字段为空值
	private DataSet getPurRec2PurRetrun(QFilter startDateFilter) {

		// 采购单-》收货单
		QFilter po2PurRecFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// Receipt bills raised straight from purchase orders, with no receipt notice in between.
		DataSet po2PurRec = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
				PurApplyRptHelper.getSelectField2PurReceivebill(),
				new QFilter[] { auditFilter, po2PurRecFilter, startDateFilter }, null);

		// 采购收货单-》采购入库单
		QFilter purRec2PurInFilter = new QFilter("billentry.srcbillentity", "=", "im_purreceivebill");
		// Same inbound lookup as in the notice chain, joined on pojoinpurrecid.
		DataSet purRec2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2inorderbill(),
				new QFilter[] { auditFilter, purRec2PurInFilter, startDateFilter }, null);

		// 采购入库单-》采购退料单
		QFilter purIn2PurRetrunFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
		// Same return lookup as in the notice chain.
		DataSet purIn2PurRetrun = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purIn2PurRetrunFilter, qtyLessThanZeroFilter, isVirtualBillFilter,
						startDateFilter },
				null);

		// join
		DataSet purRecLeftJoinPurInDataSet = po2PurRec.leftJoin(purRec2PurIn).on("purreceiveid", "pojoinpurrecid")
				.select(new String[] { "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
						"purreceiveunit", "purinid", "poid" })
				.finish()
				.select(new String[] { "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
						"purreceiveunit", "purinid", "poid" });

		// join
		DataSet purRec2PurReturnDataSet = purRecLeftJoinPurInDataSet.leftJoin(purIn2PurRetrun).on("purinid", "srcbillid")
				.select(new String[] { "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
						"purreceiveunit", "returnbillno", "returnqty", "returnunit", "poid" })
				.finish();

		// Notice and refund columns are padded as null because this chain passes neither.
		purRec2PurReturnDataSet = purRec2PurReturnDataSet
				.addNullField(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit" });

		purRec2PurReturnDataSet = purRec2PurReturnDataSet
				.addNullField(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit" });

		// Reorders to the shared union layout.
		purRec2PurReturnDataSet = purRec2PurReturnDataSet.select(new String[] {"purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno",
				"purinqty", "purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "returnbillno",
				"returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });
		return purRec2PurReturnDataSet;
	}

	// 申请单经合同生成的采购订单，与申请单直接生成的采购订单合并后关联到申请单
	private DataSet getAllPr2PoDataSet(List<QFilter> filters, QFilter startDateFilter) {

		// One algo key is shared by every query in this method.
		String algoKey = this.getClass().getName();

		// Only this query takes the user's report filters; it supplies purapplyid for the final
		// join.
		DataSet purApply = QueryServiceHelper.queryDataSet(algoKey, "pm_purapplybill",
				PurApplyRptHelper.getPurApplyFields(), filters.toArray(new QFilter[filters.size()]), null);

		// 申请单-》合同
		QFilter fromPRFilter = new QFilter("billentry.srcbillentity", "=", "pm_purapplybill");
		// Contracts whose entries name an application bill as their source.
		DataSet pr2Conm = QueryServiceHelper.queryDataSet(algoKey, "conm_purcontract",
				PurApplyRptHelper.getSelectField2Conm(), new QFilter[] { auditFilter, fromPRFilter, startDateFilter },
				null);
		// 合同-》采购订单
		QFilter fromConmFilter = new QFilter("billentry.srcbillentity", "=", "conm_purcontract");
		String selectField2orderbill = PurApplyRptHelper.getSelectField2orderbill();
		// The same order select list is reused for both order queries, so the two order branches
		// share their order columns.
		DataSet conm2PO = QueryServiceHelper.queryDataSet(algoKey, "pm_purorderbill", selectField2orderbill,
				new QFilter[] { auditFilter, fromConmFilter, startDateFilter }, null);

		// 申请单-》合同-》采购
		DataSet pr2Conm2Po = pr2Conm.join(conm2PO, JoinType.LEFT).on("conmid", "srcbillid")
				.select(new String[] { "pobillno", "poqty", "pounit", "pobiztime",
						"posupplier", "conmbillno", "conmbiztime", "conmqty",
						"conmunit", "srcbillid", "conmid", "poid" })
				.finish();

		// 申请单-》采购
		DataSet pr2PO = QueryServiceHelper.queryDataSet(algoKey, "pm_purorderbill", selectField2orderbill,
				new QFilter[] { auditFilter, fromPRFilter, startDateFilter }, null);
		// Direct orders have no contract, so contract fields are added as null to match the
		// contract branch before the union.
		pr2PO = pr2PO.addNullField(new String[] { "conmbillno", "conmbiztime", "conmqty", "conmunit", "conmid" });
		// Same column order as pr2Conm2Po, which the union below relies on.
		pr2PO = pr2PO.select(new String[] { "pobillno", "poqty", "pounit", "pobiztime",
				"posupplier", "conmbillno", "conmbiztime", "conmqty",
				"conmunit", "srcbillid", "conmid", "poid" });

		// Merges orders reached through a contract with orders raised straight from an
		// application; the join below matches srcbillid against purapplyid for both branches.
		pr2Conm2Po = pr2Conm2Po.union(pr2PO);

		// 申请单-》合同-》采购订单
		DataSet allPr2Po = purApply.join(pr2Conm2Po, JoinType.LEFT).on("purapplyid", "srcbillid")
				.select(new String[] { // 申请单
						"id", "org", "billno", "auxpty", "billtype", "biztime", "dept", "bizuser", "materialmasterid",
						"unit", "applyqty", "qty", "project" },
						new String[] { // 订单
								"pobillno", "poqty", "pounit", "pobiztime",
								"posupplier as supplier", "conmbillno", "conmbiztime",
								"conmqty", "conmunit", "poid" })
				.finish();
		// Application lines with no order keep null order and contract fields.
		return allPr2Po;
	}

	/**
	 * Projection text applied to the final DataSet: it renames several columns and multiplies
	 * returnqty by -1, so a return entry stored as -5 is shown as 5.
	 */
	private String getShowField() {
		return "org, billno, billtype, biztime, dept, bizuser, materialmasterid,auxpty,unit, applyqty, qty, project, "
				+
				"conmbillno as conmno, conmunit, conmqty, " +
				" conmbiztime, pobillno as purorderbillno, pounit as orderunit, poqty as purorderqty, pobiztime as purorderbizdate, " +
				"supplier, purinbillno, purinunit, purinqty, returnbillno, returnunit, returnqty * -1 as returnqty, refundapplyno, "
				+
				"refundapplyunit, refundapplyqty, purreceivebillno, purreceiveunit, purreceiveqty,"+
				"purrecnocbillno,purrecnocqty,purrecnocunit";
	}

}
