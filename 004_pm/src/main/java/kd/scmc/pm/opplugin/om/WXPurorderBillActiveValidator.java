/*
 * Validates an outsourcing purchase order change bill before it takes effect. For each bill,
 * validate first rejects the bill if it is already active, if its billstatus is not the audit
 * code, or if its supplier has issuppcolla set and its confirmstatus is not "B". Any of these
 * stops further checks for that bill. Otherwise it loads the source order named by sourceid from
 * cache and runs four checks against it. Each check may add its own message, so one bill can
 * collect several errors.
 */
package kd.scmc.pm.opplugin.om;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.common.om.enums.ActiveStatusEnum;
import kd.scmc.pm.common.om.enums.ChangeTypeEnum;
import kd.scmc.pm.common.om.enums.StatusEnum;
import kd.scmc.pm.mservice.OmWxPurOrderBillServiceImpl;

/**
 * 采购订单生效的校验器
 * 
 *
 */
public class WXPurorderBillActiveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : dataEntities) {
			DynamicObject entity = extend.getDataEntity();
			// Only bills whose activestatus equals the UNACTIVE code go on; continue skips every
			// later check for this bill.
			if (!ActiveStatusEnum.UNACTIVE.getCode().equals(entity.get("activestatus"))) {
				this.addMessage(extend,
						ResManager.loadKDString("单据已生效，无法重复生效。", "WXPurorderBillActiveValidator_0", "scmc-mm-om"));
				continue;
			}
			if (!StatusEnum.AUDIT.getCode().equals(entity.get("billstatus"))) {
				this.addMessage(extend, ResManager.loadKDString("单据已审核才能生效。", "WXPurorderBillActiveValidator_1", "scmc-mm-om"));
				continue;
			}

			DynamicObject supplier = entity.getDynamicObject("supplier");
			OmWxPurOrderBillServiceImpl omWxPurOrderBillService = new OmWxPurOrderBillServiceImpl();
			omWxPurOrderBillService.updateWxPurOrderBillConfirmStatus(new HashMap<>());
			// A null supplier, or one without issuppcolla, skips the confirm check; otherwise
			// confirmstatus must be exactly "B".
			if (supplier != null && supplier.getBoolean("issuppcolla")) {
				String confirmstatus = entity.getString("confirmstatus");
				if (!"B".equals(confirmstatus)) {
					this.addMessage(extend, ResManager.loadKDString("工序委外订单变更单供应商未确认或已打回，不允许生效。", "WXPurorderBillActiveValidator_10", "scmc-mm-om"));
					continue;
				}
			}

			// The source order is read through the cache, using the comma-joined field list from
			// getQueryFields as its selection.
			Long srcBillID = entity.getLong("sourceid");
			List<String> queryFields = getQueryFields();
			String selectStr = String.join(",", queryFields);
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(srcBillID, "pm_om_purorderbill",
					selectStr);

			// 明细关闭或者终止，不允许生效
			checkBillEntryStatus(extend, srcBill);
			// 变更后的数量不能小于源订单的已执行数量
			checkEntryQty(extend, srcBill);
			// 最新的付款金额不能小于该付款计划的已执行金额
			checkEntryAmount(extend, srcBill);
			// 检验关联组件清单是否存在编辑态
			checkStockCanDelete(extend, srcBill);
		}

	}

	/**
	 * 说明: 订单行取消时，检验关联组件清单是否为暂存状态以及是否存在编辑态
	 * 
	 *
	 * @param extend
	 * @param srcBill
	 */
	private void checkStockCanDelete(ExtendedDataEntity extend, DynamicObject srcBill) {
		DynamicObject xOrderBill = extend.getDataEntity();
		DynamicObjectCollection xBillEntrys = xOrderBill.getDynamicObjectCollection("billentry");
		// 源单
		DynamicObjectCollection billEntrys = srcBill.getDynamicObjectCollection("billentry");
		// 订单删除行的id (pk)
		Set<Long> deleteOrderEntryidSet = new HashSet<>(6);
		// Matches each change row marked CANCEL to the source order row whose primary key equals
		// its sourceentryid. The set drops duplicate ids, and a cancelled row with no match adds
		// nothing.
		for (DynamicObject xBillEntry : xBillEntrys) {
			// 获取父单源单行id
			Long xSrcBillEntryID = xBillEntry.getLong("sourceentryid");
			// 判断变更单分录是否为取消行
			if (ChangeTypeEnum.CANCEL.getCode().equals(xBillEntry.get("entrychangetype"))) {
				for (DynamicObject billEntry : billEntrys) {
					// 订单分录的id
					Long billEntryID = (Long) billEntry.getPkValue();
					if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
						deleteOrderEntryidSet.add(billEntryID);
					}
				}
			}
		}
		// 在组件清单中获取到对应的组件清单的编号，id
		if (!deleteOrderEntryidSet.isEmpty()) { // 查询所有状态
			// Fetches component lists of any status tied to the cancelled order rows; if no row
			// was cancelled, no query runs.
			QFilter filter = new QFilter("orderentryid", "in", deleteOrderEntryidSet);
			DynamicObjectCollection query = QueryServiceHelper.query("om_componentlist", "id,billno,billstatus",
					new QFilter[] { filter });
			if (!query.isEmpty()) {
				// 存在, 提示不是暂存状态
				List<String> stockBillno = new ArrayList<>(query.size());
				Map<String, Map<String, String>> map = new HashMap<>(4);
				// Each list is kept by its id for the lock lookup, and any list whose billstatus
				// is not "A" is named in the first message. For example, lists CL1 with "A" and
				// CL2 with "C" report only CL2.
				for (DynamicObject stock : query) {
					Map<String, String> data = new HashMap<>(3);
					String billStatus = stock.getString("billstatus");
					String id = stock.getString("id");
					String billno = stock.getString("billno");
					data.put("billstatus", billStatus);
					data.put("billno", billno);
					map.put(id, data);
					if (!("A".equals(billStatus))) {
						stockBillno.add(billno);
					}
				}
				// 编号
				if (!stockBillno.isEmpty()) {
					// Stripping the brackets from the list's toString gives a comma-separated list
					// of numbers, e.g. "[CL2, CL3]" becomes "CL2, CL3".
					String msg = String.format(ResManager.loadKDString("组件清单%s不是暂存状态。",
							"WXPurorderBillActiveValidator_8", "scmc-mm-om"),
							StringUtils.strip(stockBillno.toString(), "[]"));
					this.addMessage(extend, msg);
				}
				if (!map.isEmpty()) {// 查询数据锁
					List<String> stockLockId = new ArrayList<>(16);
					// Looks up bos_datalock records whose objectid matches a component list id;
					// the found ids are compared as strings with the map keys.
					DynamicObject[] loads = BusinessDataServiceHelper.load("bos_datalock", "objectid,entitykey.id",
							new QFilter[] { new QFilter("objectid", "in", map.keySet()) });
					for (DynamicObject load : loads) {
						stockLockId.add(load.getString("objectid"));
					}
					if (!stockLockId.isEmpty()) {
						List<String> wbStockBillno = new ArrayList<>(4);
						// 取交集，id
						map.entrySet().stream().filter(e -> {
							// 为true 取值
							return stockLockId.contains(e.getKey());
						}).forEach(e -> {
							wbStockBillno.add(e.getValue().get("billno"));
						});
						// 有编辑态，不允许生效
						String msg = String.format(ResManager.loadKDString("对应的组件清单%s为编辑状态，无法生效。",
								"WXPurorderBillActiveValidator_7", "scmc-mm-om"),
								StringUtils.strip(wbStockBillno.toString(), "[]"));
						this.addMessage(extend, msg);
					}
				}
			}
		}
	}

	/**
	 * 说明: 判断源单的物料明细行是否关闭/终止
	 * 
	 *
	 * @param extend
	 * @param srcBill
	 */
	private void checkBillEntryStatus(ExtendedDataEntity extend, DynamicObject srcBill) {
		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");

		// A source order without material rows passes this check; checkEntryQty reports that case
		// instead.
		if (null == srcEntrys || srcEntrys.size() == 0) {
			return;
		}
		for (int i = 0; i < srcEntrys.size(); i++) {
			DynamicObject orderEntry = (DynamicObject) srcEntrys.get(i);
			String rowclosestatus = orderEntry.getString("rowclosestatus");
			String rowterminatestatus = orderEntry.getString("rowterminatestatus");
			// A row passes only when both rowterminatestatus and rowclosestatus are "A". For
			// example, close "B" with terminate "A" adds a message naming that row's seq, and each
			// failing row adds its own message.
			if (StringUtils.equals(rowterminatestatus, "A") && StringUtils.equals(rowclosestatus, "A")) {
				continue;
			}
			this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行已关闭或终止。", "WXPurorderBillActiveValidator_5", "scmc-mm-om"),
					orderEntry.get("seq")));
		}
	}

	/**
	 * 说明: 校验变更后的付款计划金额
	 * 
	 *
	 * @param extend
	 * @param srcBill
	 */
	private void checkEntryAmount(ExtendedDataEntity extend, DynamicObject srcBill) {
		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("purbillentry_pay");

		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("purbillentry_pay");
		// If the source order has no payment rows, none of the change bill's payment rows is
		// checked.
		if (null == srcEntrys || srcEntrys.size() == 0) {
			// 源订单的付款明细不存在，不做校验
			return;
		}
		// Change rows are paired with source rows by position, not by id, so row i here is
		// compared with source row i.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject billEntry = (DynamicObject) entrys.get(i);
			// Only rows whose payentrychangetype is the UPDATE code are compared; every other type
			// is skipped.
			if (!ChangeTypeEnum.UPDATE.getCode().equals(billEntry.getString("payentrychangetype"))) {
				continue;
			}
			DynamicObject srcEntry = (DynamicObject) srcEntrys.get(i);
			BigDecimal amount = billEntry.getBigDecimal("payamount");
			// Fails when the source's joinpayamount is above the new payamount. Equal values pass:
			// 500 executed against a new 500 is allowed, while 500 against 450 reports row i + 1.
			if (srcEntry.getBigDecimal("joinpayamount").compareTo(amount) > 0) {
				int row = i + 1;
				this.addMessage(extend, String.format(ResManager.loadKDString("付款计划第%1$s行订单变更后的付款金额必须大于订单的已执行金额。",
						"WXPurorderBillActiveValidator_2", "scmc-mm-om"), row));
			}
		}
	}

	/**
	 * 说明: 校验变更后的数量，要求大于源单已执行数量
	 * 
	 *
	 * @param extend
	 * @param srcBill
	 */
	private void checkEntryQty(ExtendedDataEntity extend, DynamicObject srcBill) {

		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");
		// Unlike the other checks, a source order with no material rows is itself an error and
		// ends this check.
		if (null == srcEntrys || srcEntrys.size() == 0) {
			// 源订单物料明细不存在
			this.addMessage(extend, ResManager.loadKDString("源订单物料明细已不存在，无法生效。", "WXPurorderBillActiveValidator_4", "scmc-mm-om"));
			return;
		}
		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject billEntry = (DynamicObject) entrys.get(i);
			if (!ChangeTypeEnum.UPDATE.getCode().equals(billEntry.getString("entrychangetype"))) {
				continue;
			}
			// As with the payment rows, change row i is compared with source row i by position.
			DynamicObject srcEntry = (DynamicObject) srcEntrys.get(i);
			BigDecimal qty = billEntry.getBigDecimal("qty");
			BigDecimal baseUpQty = billEntry.getBigDecimal("receivebaseqtyup");
			// 数量、上溢数量均不能小于源单的已执行数量
			if (srcEntry.getBigDecimal("joinbaseqty").compareTo(baseUpQty) > 0
					|| srcEntry.getBigDecimal("joinpayablepriceqty").compareTo(qty) > 0) {
				int row = i + 1;
				this.addMessage(extend, String
						.format(ResManager.loadKDString("物料明细第%1$s行变更后的数量必须大于订单的已执行数量。", "WXPurorderBillActiveValidator_9", "scmc-mm-om"), row));
			}

		}
	}

	/**
	 * Lists the properties requested when validate loads the source order, covering the billentry
	 * seq and status fields and the executed quantity and amount fields.
	 */
	private List<String> getQueryFields() {
		List<String> fields = new ArrayList<>();
		fields.add("joinpayamount");
		fields.add("joinbaseqty");
		fields.add("joinpayablepriceqty");
		fields.add("billentry.seq");
		fields.add("billentry.rowclosestatus");
		fields.add("billentry.rowterminatestatus");
		return fields;
	}
}
