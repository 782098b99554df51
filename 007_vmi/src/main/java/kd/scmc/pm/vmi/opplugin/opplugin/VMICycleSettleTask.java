/*
 * Runs as a scheduled task that settles VMI ownership-transfer bills ("pm_transferbill") in
 * batches. execute first validates the parameter map, which also sets the batch size and whether a
 * price is required. It then builds query filters from the organization, the supplier and material
 * number ranges, the status codes and a creation-time window. settle collects the matching bill
 * ids in batches, maps each entry id to its bill id and hands that map to the cycle-type settle
 * service. Each batch's outcome is sent to the current user as a message-center notice.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.factory.VMISettleFactory;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

public class VMICycleSettleTask extends AbstractTask {

	private Log log = LogFactory.getLog(VMICycleSettleTask.class);

	/**
	 * Defaults to 100; checkParam may replace it from the "batchcount" parameter, capped at 500.
	 */
	private int batchBillSize = 100; // 每次结算物权转移单的数量

	/**
	 * When true, getTransferBillFilter drops entries whose price or tax-inclusive price is zero;
	 * it is set from the "settlehasprice" parameter.
	 */
	private boolean settleHasPrice = false; // 结算是否必须带上价格

	// 解析日期的格式
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void execute(RequestContext context, Map<String, Object> parm) throws KDException {
		log.info("VMI周期结算参数信息" + parm);
		// A failed check has already sent its own failure message, so the task just stops here.
		if (!checkParam(parm)) {
			return;
		}
		// checkParam must run first because it sets settleHasPrice, which the filter builder
		// reads.
		List<QFilter> qFilters = getTransferBillFilter(parm);
		settle(qFilters, context);
	}

	// 参数校验
	private boolean checkParam(Map<String, Object> parm) {
		// 校验空对象
		if (parm == null) {
			sendMsgToUser(
					ResManager.loadKDString("VMI周期结算参数信息为空，无法进行VMI结算。", "VMICycleSettleTask_0", "scmc-pm-vmi"), false);
			return false;
		}
		// 批量结算的物权转移单数量
		Object batchCount = parm.get("batchcount");
		if (batchCount != null) {
			// Integer.valueOf throws NumberFormatException on non-numeric text. Example: 800 gives
			// 500, 250 gives 250, and 0 or a negative value keeps the current size (100 by
			// default).
			Integer batchSize = Integer.valueOf(batchCount.toString());
			if (batchSize > 500) {
				batchBillSize = 500;
			} else if (batchSize > 0 && batchSize <= 500) {
				batchBillSize = batchSize;
			}
		}
		// 结算是否必须带上价格
		Object settleHasPriceObj = parm.get("settlehasprice");
		if (settleHasPriceObj != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text
			// gives false.
			settleHasPrice = Boolean.parseBoolean(settleHasPriceObj.toString());
		}
		// 判断库存组织
		String invOrgNumber = (String) parm.get("invorg_no");
		if (StringUtils.isBlank(invOrgNumber)) {
			sendMsgToUser(ResManager.loadKDString("VMI周期结算库存组织为空。", "VMICycleSettleTask_1", "scmc-pm-vmi"), false);
			return false;
		}
		// The organization number must exist in "bos_org"; only its existence is checked here.
		DynamicObject invOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				new QFilter[] { new QFilter("number", "=", invOrgNumber) });
		if (CommonUtils.isNull(invOrg)) {
			sendMsgToUser(ResManager.loadKDString("VMI周期结算库存组织不存在。", "VMICycleSettleTask_2", "scmc-pm-vmi"), false);
			return false;
		}
		return true;
	}

	/**
	 * 周期结算逻辑
	 * 
	 * @param qfilters
	 * @param context
	 */
	protected void settle(List<QFilter> qfilters, RequestContext context) {
		if (qfilters == null || qfilters.size() == 0) {
			return;
		}
		// Only ids are selected, ordered by id, so each batch holds ids in ascending query order.
		DataSet transferBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_transferbill",
				"id", qfilters.toArray(new QFilter[qfilters.size()]), "id");
		// 符合结算要求的物权转移单id，按批分组
		List<Set<Long>> allNeedSettleBillIdList = getAllNeedSettleBillIdList(transferBillDataSet);
		// The ids are already copied into memory, so the dataset can be closed before any settling
		// starts.
		transferBillDataSet.close();
		if (CommonUtils.isNull(allNeedSettleBillIdList)) {
			log.info("VMI周期结算中没有符合周期结算的物权转移单。");
			return;
		}
		for (Set<Long> billIds : allNeedSettleBillIdList) {
			if (billIds == null || billIds.isEmpty()) {
				continue;
			}
			Map<Long, Long> sourceIdMap = new HashMap<>(10);
			// Copies the original filters and adds the batch's ids, so the entry query keeps every
			// original condition. The same list is passed to settleFail to look up that batch's
			// bill numbers.
			List<QFilter> containsIdFilter = new ArrayList<>(qfilters);
			containsIdFilter.add(new QFilter("id", "in", billIds));
			DataSet idAndEntryIdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"pm_transferbill", "id,billentry.id",
					containsIdFilter.toArray(new QFilter[qfilters.size()]), null);
			for (Row row : idAndEntryIdDataSet) {
				Long billID = (Long) row.get("id");
				Long billEntryID = (Long) row.get("billentry.id");
				// Keyed by entry id, so a bill with three entries adds three keys that all map to
				// the same bill id.
				sourceIdMap.put(billEntryID, billID);
			}
			idAndEntryIdDataSet.close();

			// 构造vmi结算参数
			VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.CYCLE);
			settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);

			// 根据结算规则类型，生成具体的结算服务处理类
			VMISettleService settleService = VMISettleFactory.getInstance(settleParam.getSettleType());
			if (settleService == null) {
				throw new KDBizException(ResManager.loadKDString("结算失败，未找到对应的结算类型。", "VMICycleSettleTask_8", "scmc-pm-vmi"));
			}
			VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
			// A null result skips the batch without sending any message.
			if (vmiSettleResult == null) {
				continue;
			}

			// 结算失败
			if (!vmiSettleResult.isSuccess()) {
				// Failure is handled per batch: the user gets the bill numbers of this batch, and
				// the loop goes on to the next batch.
				settleFail(containsIdFilter);
				continue;
			}

			// 获取成功的记录信息
			List<Object> successList = vmiSettleResult.getSettleSuccessRecordIds();
			if (!CommonUtils.isNull(successList)) {
				// The returned settle-record ids are used to fetch their bill numbers. The set is
				// placed into the message through its toString, e.g. "[R1, R2]".
				QFilter recordIDFilter = new QFilter("id", "in", successList);
				DynamicObjectCollection recordBills = QueryServiceHelper.query("pm_vmisettlerecord", "billno",
						new QFilter[] { recordIDFilter });
				Set<String> successRecordNos = new HashSet<>(16);
				for (DynamicObject record : recordBills) {
					successRecordNos.add(record.getString("billno"));
				}
				sendMsgToUser(String.format(
						ResManager.loadKDString("物权转移单结算成功，结算记录为“%1$s”。", "VMICycleSettleTask_4", "scmc-pm-vmi"),
						successRecordNos), true);
			}
		}
	}

	/**
	 * 结算失败
	 * 
	 * @param qfilters
	 */
	private void settleFail(List<QFilter> qfilters) {
		// Queries the bill numbers that match the failed batch's filters and sends them in one
		// failure message. Nothing is sent when the query returns no bills.
		Set<String> settleFailBillNo = new HashSet<>(16);
		DynamicObjectCollection settleFailBill = QueryServiceHelper.query("pm_transferbill", "billno",
				qfilters.toArray(new QFilter[qfilters.size()]));
		if (!CommonUtils.isNull(settleFailBill)) {
			for (DynamicObject bill : settleFailBill) {
				settleFailBillNo.add(bill.getString("billno"));
			}
			sendMsgToUser(String.format(ResManager.loadKDString("物权转移单“%s”结算失败。", "VMICycleSettleTask_5", "scmc-pm-vmi"),
					settleFailBillNo), false);
		}
	}

	/**
	 * 获得符合周期结算的物权转移单拿到所有的Id
	 * 
	 * @param transferBillDataSet
	 * @return
	 */
	private List<Set<Long>> getAllNeedSettleBillIdList(DataSet transferBillDataSet) {
		// Splits the ids into sets of batchBillSize. Example: 250 ids with a batch size of 100
		// give sets of 100, 100 and 50.
		List<Set<Long>> allBillIdList = new ArrayList<>(10);// 按每批结算数量将物权转移单Id分组
		Set<Long> oneBatchBillIds = new HashSet<>(10);
		for (Row row : transferBillDataSet) {
			oneBatchBillIds.add(row.getLong("id"));
			if (oneBatchBillIds.size() >= batchBillSize) {
				allBillIdList.add(oneBatchBillIds);
				// 不能清空集合
				oneBatchBillIds = new HashSet<>(10);
			}
		}
		// Keeps the final partial batch; with no rows at all, the list stays empty.
		if (oneBatchBillIds.size() > 0) {
			allBillIdList.add(oneBatchBillIds);
		}
		return allBillIdList;
	}

	/**
	 * 结算条件过滤
	 * 
	 * @param parm
	 * @return
	 */
	protected List<QFilter> getTransferBillFilter(Map<String, Object> parm) {
		// invorg_no was already checked as non-blank in checkParam. Every other parameter adds a
		// filter only when it is non-blank.
		String invOrgNumber = (String) parm.get("invorg_no"); // 库存组织--必填
		String purOrgNumber = (String) parm.get("purorg_no");
		String supNoFrom = (String) parm.get("supplier_no_from");
		String supNoTo = (String) parm.get("supplier_no_to");
		String matNoFrom = (String) parm.get("material_no_from");
		String matNoTo = (String) parm.get("material_no_to");

		List<QFilter> qfilters = new ArrayList<>(16);
		qfilters.add(new QFilter("org.number", "=", invOrgNumber)); // 库存组织--必填
		if (StringUtils.isNotBlank(purOrgNumber)) {
			qfilters.add(new QFilter("purorg.number", "=", purOrgNumber));
		}
		if (StringUtils.isNotBlank(supNoFrom)) {
			// The from/to pairs are string comparisons on the numbers, so each range is
			// lexicographic and both ends are inclusive.
			qfilters.add(new QFilter("billentry.supplier.number", ">=", supNoFrom));
		}
		if (StringUtils.isNotBlank(supNoTo)) {
			qfilters.add(new QFilter("billentry.supplier.number", "<=", supNoTo));
		}
		if (StringUtils.isNotBlank(matNoFrom)) {
			qfilters.add(new QFilter("billentry.material.masterid.number", ">=", matNoFrom));
		}
		if (StringUtils.isNotBlank(matNoTo)) {
			qfilters.add(new QFilter("billentry.material.masterid.number", "<=", matNoTo));
		}
		// An entry qualifies only if its settle status is not "C", the bill status is "C", and its
		// executed status is not "B".
		qfilters.add(new QFilter("billentry.settlestatus", "!=", "C"));// 未结算、部分结算
		qfilters.add(new QFilter("billstatus", "=", "C"));
		qfilters.add(new QFilter("billentry.excutedstatus", "!=", "B"));
		if (settleHasPrice) {
			qfilters.add(new QFilter("billentry.price", "!=", BigDecimal.ZERO)); // 不为0
			qfilters.add(new QFilter("billentry.priceandtax", "!=", BigDecimal.ZERO)); // 不为0
		}
		// 取后台传入的基准日期，为空时，取当前系统日期
		Date basisday = TimeServiceHelper.today();
		Object basisdayObj = parm.get("basisday");
		if (basisdayObj != null) {
			try {
				// The text must be in yyyy-MM-dd form; text that cannot be parsed becomes a
				// KDBizException.
				basisday = sdf.parse(basisdayObj.toString());
			} catch (ParseException e) {
				throw new KDBizException(ResManager.loadKDString("解析日期错误。", "VMICycleSettleTask_9", "scmc-pm-vmi"));
			}
		}

		// 结算基准日期往前推的天数，默认为7，最多为30
		int beforeCurrnetDatas = 7;
		Object beforebasisdaysObj = parm.get("beforebasisdays");
		if (beforebasisdaysObj != null) {
			// Integer.parseInt throws on non-numeric text. A value outside 0..30 is reset to 7
			// rather than clamped, so 45 becomes 7.
			beforeCurrnetDatas = Integer.parseInt(beforebasisdaysObj.toString());
			if (beforeCurrnetDatas > 30 || beforeCurrnetDatas < 0) {
				beforeCurrnetDatas = 7;
			}
		}
		// Window example: for base day D with 7 days back, the end is the end of D and the start
		// is the start of D-7, which covers eight calendar days. With 0 days back, the window is
		// only day D.
		Date endOfDay = DateUtil.getEndOfDay(basisday);
		QFilter endOfDataFilter = new QFilter("createtime", "<=", endOfDay);// 基准日结束时间
		qfilters.add(endOfDataFilter);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endOfDay);
		calendar.add(Calendar.DATE, -beforeCurrnetDatas);
		Date startOfDay = DateUtil.getStartOfDay(calendar.getTime());
		QFilter startOfDataFilter = new QFilter("createtime", ">=", startOfDay);// 往前推结算基准日时间
		qfilters.add(startOfDataFilter);
		return qfilters;
	}

	/**
	 * 发送消息给指定用户
	 * 
	 * @param msg
	 */
	private void sendMsgToUser(String msg, boolean success) {
		// The only recipient is the user of the request context running the task.
		long currentUserId = UserServiceHelper.getCurrentUserId();
		List<Long> userIDS = new ArrayList<>(5);
		userIDS.add(currentUserId);
		String sucStr = success ? ResManager.loadKDString("周期结算任务已完成。", "VMICycleSettleTask_6", "scmc-pm-vmi")
				: ResManager.loadKDString("周期结算任务失败。", "VMICycleSettleTask_7", "scmc-pm-vmi");
		MessageInfo msgInfo = new MessageInfo();
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		msgInfo.setUserIds(userIDS);

		MainEntityType transferBill = MetadataServiceHelper.getDataEntityType("pm_transferbill");
		LocaleString disPlayName = transferBill.getDisplayName();
		msgInfo.setEntityNumber(transferBill.getName());
		// The title is the display name of the transfer-bill entity, followed by the completed or
		// failed suffix.
		msgInfo.setTitle(disPlayName.toString() + sucStr);

		msgInfo.setContent(msg);
		MessageCenterServiceHelper.sendMessage(msgInfo);
	}
}
