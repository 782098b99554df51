/*
 * Guards and runs the retry and reverse actions on the VMI settlement record list (entity
 * pm_vmisettlerecord), always working on whole settlement lots rather than on single records.
 * Toolbar clicks outside an exclusion list are blocked unless every selected record is
 * settle-success. For the two actions, beforeDoOperation loads the selected records and checks
 * them. A check then lets the operation go on, cancels it with a message, or cancels it and opens
 * a confirm dialog. The lots are then run either from afterDoOperation or from confirmCallBack on
 * Yes, and each step re-reads the current selection of the billlistap control.
 */
package kd.scmc.pm.vmi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleRetryService;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * VMI结算记录列表插件
 */
public class VMIRecordListPlugin extends AbstractListPlugin {

	/**
	 * Records the operation key and the serialized lot numbers before a service call, so each run
	 * can be traced.
	 */
	private static final Log log = LogFactory.getLog(VMIRecordListPlugin.class);

	/**
	 * Also used as the confirm callback id, so confirmCallBack can tell which action the dialog
	 * belongs to.
	 */
	private static final String OPKEY_SETTLEREVERSE = "settlereverse";
	private static final String OPKEY_RETRYSETTLE = "retrysettle";
	/**
	 * Source entity whose downstream rows are tracked through BOTP in getHasTargetBillMsg.
	 */
	private static final String ENTITY_PURINBILL = "im_purinbill";// 采购入库单
	/**
	 * Resolved to its main table id to recognise tracker rows that point at this bill type.
	 */
	private static final String ENTITY_BUSBILL = "ap_busbill";// 暂估应付单
	private static final String ENTITY_FINAPBILL = "ap_finapbill";// 财务应付单
	private static final int MAX_SELECTEDCOUNT = 5000;
	private static final String LINE_BREAK = "\r\n";// 换行符号

	/**
	 * Items that skip the settle-success check in beforeItemClick; the two action keys are listed
	 * so that failed records can still reach their own checks in beforeDoOperation.
	 */
	private static String[] excludeItemKeys = new String[] { "baritemap1", OPKEY_SETTLEREVERSE, OPKEY_RETRYSETTLE, "tblrefresh",
			"tblclose", "export" };

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if (Arrays.asList(excludeItemKeys).contains(itemKey)) {
			// 排除按钮不进行拦截
			return;
		}
		// The list control of the page; its current selection is read here and in every later
		// step.
		BillList billList = getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// With no selection there is nothing to check, so the click goes ahead.
		if (selectedRows == null || CommonUtils.isNull(selectedRows)) {
			return;
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		DynamicObjectCollection records = querySelectRecord(ids);
		if (CommonUtils.isNull(records)) {
			return;
		}
		// Stays true only while every selected record is settle-success; the first other result
		// ends the loop.
		boolean isit = true;
		for (DynamicObject record : records) {
			if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(record.getString("settleresult"))) {
				isit = false;
				break;
			}
		}
		if (isit == false) {
			getView().showTipNotification(ResManager.loadKDString("所选结算记录中包含结算结果为失败的数据，请结算成功后再进行操作。", "VMIRecordListPlugin_10",
					"scmc-pm-vmi", new Object[0]));
			// Cancelling here stops the clicked toolbar item before any operation starts.
			evt.setCancel(true);
		}
		return;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		boolean isCancel = false;
		// 只处理反结算和重试结算
		if (!OPKEY_RETRYSETTLE.equals(operateKey) && !OPKEY_SETTLEREVERSE.equals(operateKey)) {
			return;
		}
		// 反结算和重试结算不可以执行全部数据
		String opName = (OPKEY_SETTLEREVERSE.equals(operateKey)) ? VMISettleOpEnum.REVERSE.getName()
				: VMISettleOpEnum.RETRY.getName();
		Object[] seletedPks = getSeletedPks();
		// More than 500000 selected keys cancels the operation before any database query is made.
		if (seletedPks != null && seletedPks.length > 500000) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("操作数据量过大，请缩小数据范围。", "VMIRecordListPlugin_16", "scmc-pm-vmi", new Object[0]),
					opName, opName));
			e.setCancel(true);
			return;
		}
		QFilter filter = new QFilter("id", QCP.in, seletedPks);

		DynamicObjectCollection queryRecord = queryRecord(filter);
		for (DynamicObject record : queryRecord) {
			// Every later check groups records by lot number, so a single blank lot cancels the
			// whole operation.
			if (StringUtils.isBlank(record.getString("settlelotno"))) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("所选数据存在结算批号为空，无法%1$s。", "VMIRecordListPlugin_17", "scmc-pm-vmi", new Object[0]),
						opName));
				e.setCancel(true);
				return;
			}
		}
		if (OPKEY_RETRYSETTLE.equals(operateKey)) {
			isCancel = checkRetryRecordOp(queryRecord);
		} else if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
			isCancel = checkReverseOp(queryRecord);
		}
		// A true result also covers the case where a confirm dialog was shown; the action then
		// runs only from confirmCallBack.
		if (isCancel) {
			e.setCancel(true);
			return;
		}
	}

	/**
	 * 执行反结算校验
	 * 
	 * @param queryRecord 结算记录
	 * @return true 校验错误 false校验通过
	 */
	private boolean checkReverseOp(DynamicObjectCollection queryRecord) {
		// 校验未选中的情况
		if (queryRecord == null || queryRecord.isEmpty()) {
			// An empty result cancels silently, with no message.
			return true;
		}
		// 1.结算结果只可以是结算成功和反结算失败才可以反结算
		HashSet<String> settleLots = new HashSet<>(10);
		// The first record that is neither settle-success nor reverse-fail shows a tip and
		// cancels.
		for (DynamicObject record : queryRecord) {
			String settleResult = record.getString("settleresult");
			if (!VMISettleResultEnum.SETTLESCUESS.getValue().equals(settleResult)
					&& !VMISettleResultEnum.REVERSEFAIL.getValue().equals(settleResult)) {
				getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。", "VMIRecordListPlugin_18",
						"scmc-pm-vmi", new Object[0]));
				return true;
			}
			settleLots.add(record.getString("settlelotno"));// 结算批号
		}
		// Loads every record in the selected lots, including records that were not selected,
		// because the whole lot is reversed together.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_vmisettlerecord",
				"id,settleresult,settlelotno,billentry.purinbillid as purinbillid", new QFilter[] { new QFilter("settlelotno", QCP.in, settleLots) }, null);
		// The copy is iterated below, while the original serves only for the count and is then
		// closed.
		DataSet copy = dataSet.copy();
		int settleLotRecordCount = (int) dataSet.count("id", true);// 根据结算批号查询的结算记录数
		dataSet.close();
		// 2.结算批号下的结算记录超过5000条不允许反结算
		if (settleLotRecordCount > 5000) {
			getView().showTipNotification(ResManager.loadKDString("单次反结算时结算批号下结算记录不能超过5000条，请分批反结算。", "VMIRecordListPlugin_19",
					"scmc-pm-vmi", new Object[0]));
			copy.close();
			return true;
		}
		// 3.收集其下存在结算失败记录的结算批号，存在时不允许反结算
		Set<String> hasSettleFailLotNo = new HashSet<>(10);
		// 4.将结算批号查询出来的结算记录按结算批号分组，获取结算批号对应的所有采购入库单
		// 结算批号、采购入库单
		Map<String, Set<Long>> settleLotAndPurInBillIds = new HashMap<>(10);
		// Builds two things at once: the lots holding a settle-fail record, and each lot's
		// purchase in bill ids. For example, lot A with rows 11 and 12 gives {A=[11,12]}.
		for (Row row : copy) {
			String settleResult = row.getString("settleresult");
			String settleLotNo = row.getString("settlelotno");
			if (VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult)) {
				// Adding stops once the set has grown past 100, so it holds at most 101 lots.
				if (hasSettleFailLotNo.size() <= 100) {
					hasSettleFailLotNo.add(settleLotNo);
				}
			}
			Set<Long> purInBillIds = settleLotAndPurInBillIds.get(settleLotNo);
			if (purInBillIds == null) {
				purInBillIds = new HashSet<>(10);
			}
			purInBillIds.add(row.getLong("purinbillid"));
			settleLotAndPurInBillIds.put(settleLotNo, purInBillIds);
		}
		copy.close();
		// Each failing lot gets one error line; the bill count is the number of records in all the
		// selected lots.
		if (!hasSettleFailLotNo.isEmpty()) {
			OperationResult op = new OperationResult();
			op.setBillCount(settleLotRecordCount);
			op.setSuccess(false);
			List<OperateErrorInfo> allErrorInfo = op.getAllErrorInfo();
			for (String lotNo : hasSettleFailLotNo) {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setLevel(ErrorLevel.Error);
				errorInfo.setMessage(String.format(
						ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中存在结算失败的数据。", "VMIRecordListPlugin_20",
								"scmc-pm-vmi", new Object[0]),
						lotNo));
				allErrorInfo.add(errorInfo);
			}
			getView().showOperationResult(op);
			return true;
		} else {
			// 5.结算批号下的采购入库单不允许已下推暂估应付单或财务应付单
			List<OperateErrorInfo> errorInfos = getHasTargetBillMsg(settleLotAndPurInBillIds);
			if (errorInfos != null && !errorInfos.isEmpty()) {
				OperationResult op = new OperationResult();
				op.setBillCount(settleLotRecordCount);
				op.setAllErrorInfo(errorInfos);
				op.setSuccess(false);
				getView().showOperationResult(op);
				return true;
			}
			// Compares counts, not ids. For example, 3 selected records against 5 records in their
			// lots leads to the confirm dialog.
			if (getSeletedPks().length == settleLotRecordCount) {
				// 6.选中记录已包含结算批号下的全部结算记录，校验通过
				return false;
			} else {
				// 7.选中记录未包含结算批号下的全部结算记录时，提示将一起反结算并等待确认
				ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_SETTLEREVERSE, this);
				getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起反结算，是否确认操作？", "VMIRecordListPlugin_21",
						"scmc-pm-vmi", new Object[0]), MessageBoxOptions.OKCancel, listener);
				return true;
			}

		}


	}

	/**
	 * 执行重试结算校验
	 *
	 * @param queryRecord 结算记录
	 * @return true 校验错误 false校验通过
	 */
	private boolean checkRetryRecordOp(DynamicObjectCollection queryRecord) {
		// 校验未选中的情况
		if (queryRecord == null || queryRecord.isEmpty()) {
			// An empty result cancels silently.
			return true;
		}
		// 1.结算结果只可以是结算失败，反结算失败并且虚单不为空才可以结算
		HashSet<String> settleLots = new HashSet<>(10);// 结算批号
		// Each record must be settle-fail or reverse-fail and must have a purchase in bill id; the
		// first record that breaks this shows the same tip either way.
		for (DynamicObject record : queryRecord) {
			String settleResult = record.getString("settleresult");
			Long purInBillId = record.getLong("purinbillid");
			if (VMISettleResultEnum.SETTLEFAIL.getValue().equals(settleResult)
					|| VMISettleResultEnum.REVERSEFAIL.getValue().equals(settleResult)) {
				// A null id and a zero id both count as an empty virtual bill.
				if (purInBillId == null || Long.compare(purInBillId, 0L) == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。", "VMIRecordListPlugin_22",
							"scmc-pm-vmi", new Object[0]));
					return true;
				}
				settleLots.add(record.getString("settlelotno"));// 结算批号
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择结算结果为“结算失败”或“反结算失败”且虚单不为空的数据重试结算。", "VMIRecordListPlugin_22",
						"scmc-pm-vmi", new Object[0]));
				return true;
			}

		}
		// 重试结算无需判断关联下游单据情况
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_vmisettlerecord", "id",
				new QFilter[] { new QFilter("settlelotno", QCP.in, settleLots) }, null);
		int settleLotRecordCount = (int) dataSet.count("id", true);// 根据结算批号查询的结算记录数
		dataSet.close();
		// 2.结算批号下的结算记录超过5000条不允许重试结算
		if (settleLotRecordCount > 5000) {
			getView().showTipNotification(ResManager.loadKDString("单次重试时结算批号下结算记录不能超过5000条，请分批重试结算。", "VMIRecordListPlugin_23",
					"scmc-pm-vmi", new Object[0]));
			return true;
		}
		// 3.选中单据集合没有关联所有单据时需提示当前结算批号关联多张结算记录将一起重试，真的要重试结算吗？
		if (getSeletedPks().length != settleLotRecordCount) {
			ConfirmCallBackListener listener = new ConfirmCallBackListener(OPKEY_RETRYSETTLE, this);
			getView().showConfirm(ResManager.loadKDString("当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", "VMIRecordListPlugin_24",
					"scmc-pm-vmi", new Object[0]), MessageBoxOptions.OKCancel, listener);
			return true;
		}
		// Returning false lets the operation go on, and afterDoOperation then runs the retry.
		return false;
	}

	/**
	 * Reads the selection afresh on each call. Each check calls it again to compare the selection
	 * with the size of the lots.
	 */
	private Object[] getSeletedPks() {
		BillList billList = getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] seletedPks = selectedRows.getPrimaryKeyValues();
		return seletedPks;
	}

	/**
	 * Includes the entry's purchase in bill id, which the retry check needs.
	 */
	private DynamicObjectCollection queryRecord(QFilter filter) {
		DynamicObjectCollection query = QueryServiceHelper.query("pm_vmisettlerecord",
				"id,billno,settlelotno,settleresult,billentry.purinbillid as purinbillid", new QFilter[] { filter });
		return query;
	}

	/**
	 * 执行错误消息填充
	 * 
	 * @param settleLotAndPurInBillIds 结算批号-入库单ID集合Map
	 */
	private List<OperateErrorInfo> getHasTargetBillMsg(Map<String, Set<Long>> settleLotAndPurInBillIds) {
		// 调用botp查询结算批号下采购入库单生成的下游单据
		// 获取所有虚单ID
		if (CommonUtils.isNull(settleLotAndPurInBillIds)) {
			// Returns null when there are no lots; the caller treats null the same as an empty
			// list.
			return null;
		}
		List<OperateErrorInfo> errorInfos = new ArrayList<>(10);
		HashSet<Long> purInBillIdSet = new HashSet<>(10);
		// Merges the ids of all lots into one set, so each purchase in bill is queried only once.
		settleLotAndPurInBillIds.values().forEach(e -> {
			purInBillIdSet.addAll(e);
		});
		if (purInBillIdSet.isEmpty()) {
			return null;
		}
		// 暂估应付单主表
		TableDefine busBillTablieDef = ConvertMetaServiceHelper.loadMainTableDefine(ENTITY_BUSBILL);
		Long busBillTableId = busBillTablieDef.getTableId();
		// 财务应付单主表
		TableDefine finapBillTablieDef = ConvertMetaServiceHelper.loadMainTableDefine(ENTITY_FINAPBILL);
		Long finapBillTableId = finapBillTablieDef.getTableId();
		
		// Chunks of up to 1000 ids, one tracker call per chunk. For example, 2500 ids make chunks
		// of 1000, 1000 and 500.
		List<List<Object>> partition = CommonUtil.partition(new ArrayList<>(purInBillIdSet), 1000);
		for (int i = 0; i < partition.size(); i++) {
			// 采购入库单下推到暂估应付单
			Set<Long> hasBusBillPurInBillIds = new HashSet<>(10);
			// 采购入库单下推到财务应付单
			Set<Long> hasFinApBillPurInBillIds = new HashSet<>(10);
			// 采购入库单的下游单据 <采购入库单ID,对应的下游单据>
			List<Object> purInBillIds = partition.get(i);
			// Maps each purchase in bill id to the rows of its downstream bills.
			Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills(ENTITY_PURINBILL,
					purInBillIds.toArray(new Long[] {}));
			for (Entry<Long, List<BFRow>> entry : dirtTargetBills.entrySet()) {
				Long key = entry.getKey();
				List<BFRow> bfRows = entry.getValue();
				if (bfRows == null || bfRows.isEmpty()) {
					continue;
				}
				for (BFRow bfRow : bfRows) {
					BFRowId id = bfRow.getId();
					Long mainTableId = id.getMainTableId();
					// 区分暂估应付单和财务应付单的下推情况
					if (busBillTableId != null && mainTableId != null
							&& busBillTableId.compareTo(mainTableId) == 0) {
						hasBusBillPurInBillIds.add(key);
					} else if (finapBillTableId != null && mainTableId != null
							&& finapBillTableId.compareTo(mainTableId) == 0) {
						hasFinApBillPurInBillIds.add(key);
					}
				}
			}
			// 匹配结算批号和采购入库单Id
			// 暂估应付单和财务应付单
			for (Entry<String, Set<Long>> entry : settleLotAndPurInBillIds.entrySet()) {
				Set<Long> purInBillIdByRecord = entry.getValue();
				if (hasSameElement(purInBillIdByRecord, hasBusBillPurInBillIds)) {
					String key = entry.getKey();
					// Checked before adding, so the list never goes past 100 entries. The break
					// only leaves the lot loop, and later chunks stop at their first hit.
					if (errorInfos.size() >= 100) {
						break;
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setLevel(ErrorLevel.Error);
					errorInfo.setMessage(String.format(
							ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推暂估应付单。",
									"VMIRecordListPlugin_25", "scmc-pm-vmi", new Object[0]),
							key));
					errorInfos.add(errorInfo);
				}
				if (hasSameElement(purInBillIdByRecord, hasFinApBillPurInBillIds)) {
					String key = entry.getKey();
					if (errorInfos.size() >= 100) {
						break;
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setLevel(ErrorLevel.Error);
					errorInfo.setMessage(String.format(
							ResManager.loadKDString("所选结算批号“%1$s”反结算失败，其下结算记录中采购入库虚单已经下推财务应付单。",
									"VMIRecordListPlugin_26", "scmc-pm-vmi", new Object[0]),
							key));
					errorInfos.add(errorInfo);
				}
			}
		}
		// An empty list means no lot has downstream payable bills.
		return errorInfos;
	}

	/**
	 * 判断两个集合是否有相同元素
	 * 
	 * @param col1 集合一
	 * @param col2 集合二
	 * @return 存在相同元素时为true
	 */
	private boolean hasSameElement(Collection<Long> col1, Collection<Long> col2) {
		// A null or empty collection on either side means no overlap.
		if (col1 == null || col1.isEmpty()) {
			return false;
		}
		if (col2 == null || col2.isEmpty()) {
			return false;
		}
		// Scans col1 and looks up each id in col2; callers pass a HashSet as col2, so each lookup
		// is cheap.
		for (Long id : col1) {
			if (col2.contains(id)) {
				return true;
			}
		}
		return false;
	}

	private DynamicObjectCollection querySelectRecord(Object[] ids) {
		// Returns null for a missing or empty key array; callers treat null as "nothing selected".
		if (ids == null || (ids.length < 1)) {
			return null;
		}
		QFilter filter = new QFilter("id", QCP.in, ids);
		DynamicObjectCollection query = QueryServiceHelper.query("pm_vmisettlerecord",
				"id,billno,settlelotno,settleresult", new QFilter[] { filter });
		return query;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		log.info("afterDoOperation 操作key " + operateKey);
		if (OPKEY_SETTLEREVERSE.equals(operateKey) || OPKEY_RETRYSETTLE.equals(operateKey)) {
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

			DynamicObjectCollection selectRecords = querySelectRecord(primaryKeyValues);

			// Using a set removes duplicate lot numbers, so several selected records of one lot
			// give a single lot.
			Set<String> settleLotNo = new HashSet<>(10);
			// 拿到选中的数据的结算批号
			if (selectRecords != null && !selectRecords.isEmpty()) {
				selectRecords.forEach(record -> {
					settleLotNo.add(record.getString("settlelotno"));
				});
			} else {
				return;
			}
			if (OPKEY_SETTLEREVERSE.equals(operateKey)) {
				log.info("afterDoOperation执行反结算" + SerializationUtils.toJsonString(settleLotNo));
				settleReverse(settleLotNo.toArray(new String[] {}));
			} else if (OPKEY_RETRYSETTLE.equals(operateKey)) {
				retrySettle(settleLotNo.toArray(new String[] {}));
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String actionId = e.getCallBackId();
		if (!OPKEY_SETTLEREVERSE.equals(actionId) && !OPKEY_RETRYSETTLE.equals(actionId)) {
			return;
		}
		BillList billList = getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

		DynamicObjectCollection selectRecords = querySelectRecord(primaryKeyValues);

		// Collects lot numbers from the current selection, the same way afterDoOperation does.
		Set<String> settleLotNo = new HashSet<>(10);
		// 拿到选中的数据的结算批号
		if (selectRecords != null && !selectRecords.isEmpty()) {
			selectRecords.forEach(record -> {
				settleLotNo.add(record.getString("settlelotno"));
			});
		} else {
			return;
		}
		if (OPKEY_SETTLEREVERSE.equals(actionId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				log.info("confirmCallBack执行反结算" + SerializationUtils.toJsonString(settleLotNo));
				settleReverse(settleLotNo.toArray(new String[] {}));
			}
		} else if (OPKEY_RETRYSETTLE.equals(actionId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				retrySettle(settleLotNo.toArray(new String[] {}));
			}
		}

	}

	/**
	 * Sends the lot numbers to the retry service. Success with no error or validation info shows
	 * only the message; any other result opens the full result dialog.
	 */
	private void retrySettle(String[] settlelotnos) {
		OperationResult result = VMISettleRetryService.retrySettle(settlelotnos);
		if (result != null) {
			if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
				getView().showSuccessNotification(result.getMessage());
			} else {
				getView().showOperationResult(result);
			}
		}
		// Refreshes even when the service returns null, so the list shows the latest settle
		// results.
		getView().invokeOperation("refresh");
	}

	private void settleReverse(String[] settlelotnos) {
		// Mirrors retrySettle, but calls the reverse service.
		OperationResult result = VMISettleReverseService.settleReverse(settlelotnos);
		if (result != null) {
			if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
				getView().showSuccessNotification(result.getMessage());
			} else {
				getView().showOperationResult(result);
			}
		}
		getView().invokeOperation("refresh");
	}
}
