/*
 * Writes settlement figures from payment, refund, payment-request and payable documents back onto
 * purchase order records (pm_purorderbill), and unwinds downstream ownership-transfer bills
 * (pm_transferbill). Each write-back method takes a list of parameter maps and logs the input
 * through trackLog. It then loads only the referenced orders, with just the fields it needs, and
 * adds the incoming amounts to them in memory. Finally it saves the loaded array in one call.
 * Prepaid amounts go through purOrderBillPayment or purOrderBillRefund, and the refund path relies
 * on isOutOfEntryAmount to decide whether a refund spills past one pay entry into the next.
 * deleteTansferBill finds the target bills through the BOTP tracker, sorts them by settlement and
 * bill status, and runs unaudit or unsubmit before delete.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.mservice.api.PurService;

/**
 * 结算接口
 */
@Deprecated
public class PurServiceImpl implements PurService {

	private static final Log log = LogFactory.getLog(PurServiceImpl.class);

	/**
	 * Shared by every instance; each public method calls startInfo with its serialized input
	 * before any validation, and calls endInfo on some of its early exits.
	 */
	private final static TrackLogService trackLog = new TrackLogService(PurServiceImpl.class, "pm");

	private static final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * 反写采购订单已付预付款金额
	 * 
	 * @param paramterMap
	 *            包含详细信息Map列表
	 * @return 反写是否成功
	 */
	public boolean WbPrePaidAmount(List<Map<String, Object>> paramterMap) {

		// startInfo runs before the null check, so serialization must cope with a null list; it
		// logs the text "param is null" in that case.
		trackLog.startInfo(serialization(paramterMap));
		if (paramterMap == null || paramterMap.size() <= 0) {
			log.info("(预)付款单反写采购订单已付预付款金额接口参数为空");
			return false;
		}
		log.info("(预)付款单反写采购订单已付预付款金额接口参数:-->" + paramterMap);

		// 根据sourcepk分组
		String sourcePk = "sourcepk";
		// Groups the maps by purchase order id, dropping maps with no sourcepk; the cast requires
		// Long values. For example, maps m1 and m2 with sourcepk 100 and m3 with 200 give
		// {100:[m1,m2], 200:[m3]}.
		Map<Long, List<Map<String, Object>>> idMap = paramterMap.stream()
				.filter(map -> map.get(sourcePk) != null)
				.collect(Collectors.groupingBy(map -> (Long) map.get(sourcePk)));

		if (idMap.size() == 0) {
			log.info("(预)付款单反写采购订单已付预付款金额接口sourcepk参数为空");
			return false;
		}

		// The payment and refund helpers read and write only these header and pay-entry fields, so
		// any field those helpers start to use must be added to this list.
		String selectProperties = "id,paidpreallamount,purbillentry_pay.id,purbillentry_pay.isprepay,purbillentry_pay.paidamount,purbillentry_pay.joinpayamount"
				+ ",purbillentry_pay.payamount";

		DynamicObject[] dataCollection = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties,
				new QFilter("id", "in", idMap.keySet()).toArray());

		if (dataCollection == null || dataCollection.length == 0) {
			trackLog.endInfo("sourcepk(pm_purorderbill) no exist in database" + idMap.keySet());
			log.info("(预)付款单反写采购订单已付预付款金额接口参数中的采购订单ID(sourcepk)不存在:-->" + idMap.keySet());
			return false;
		}

		// Orders are loaded in one batch; maps whose sourcepk matched no loaded order are never
		// visited and are ignored without notice.
		for (DynamicObject purOrderBill : dataCollection) {
			// 反写数据
			if (purOrderBill == null) {
				continue;
			}
			Long purOrderBillId = (Long) purOrderBill.getPkValue();
			// 获取当前采购订单对应的详细信息
			List<Map<String, Object>> mapList = idMap.get(purOrderBillId);
			if (mapList == null) {
				continue;
			}
			for (Map<String, Object> map : mapList) {
				// Only these four operate values take the refund path with refundamt; any other
				// value, including a missing operate, is treated as a payment using sourceentrypk
				// and amount.
				String operate = (String) map.get("operate");
				if ("refund".equals(operate) || "renote".equals(operate) || "cancelRefund".equals(operate)
						|| "cancelRenote".equals(operate)) {
					BigDecimal amount = (BigDecimal) map.get("refundamt");
					// A missing or zero refund amount changes nothing, so it is skipped before the
					// pay entries are walked.
					if (amount == null || amount.compareTo(ZERO) == 0) {
						continue;
					}
					purOrderBillRefund(operate, amount, purOrderBill);
				} else {
					Long sourceEntryPk = (Long) map.get("sourceentrypk");
					BigDecimal amount = (BigDecimal) map.get("amount");
					if (sourceEntryPk == null || amount == null || amount.compareTo(ZERO) == 0) {
						continue;
					}
					Boolean issuccess = (Boolean) map.get("issuccess");
					// 未传issuccess默认认为是通过的付款
					if (issuccess != null && !issuccess && amount.compareTo(ZERO) > 0) {
						continue;
					}
					purOrderBillPayment(sourceEntryPk, amount, purOrderBill);
				}
			}

		}
		// Saves every loaded order, including ones no map touched, and returns true once the save
		// call returns.
		SaveServiceHelper.save(dataCollection);
		log.info("(预)付款单反写采购订单成功");
		return true;
	}

	/**
	 * 直接付款单反写采购订单已付款金额
	 * 
	 * @param paramterMap
	 *            包含详细信息Map列表
	 * @return 反写是否成功
	 */
	public boolean WbPaidAmount(List<Map<String, Object>> paramterMap) {
		trackLog.startInfo(serialization(paramterMap));
		if (paramterMap == null || paramterMap.size() <= 0) {
			log.info("付款单反写采购订单已付款金额接口参数为空");
			return false;
		}
		log.info("付款单反写采购订单已付款金额接口参数:-->" + paramterMap);

		int mapSize = paramterMap.size();
		Set<Long> idFilter = new HashSet<>();
		// 提取出mainBillId
		for (int i = 0; i < mapSize; i++) {
			Map<String, Object> map = paramterMap.get(i);
			if (map == null) {
				continue;
			}
			// Null maps are skipped here, but a map without mainbillid still adds its null value
			// to the id set.
			idFilter.add((Long) map.get("mainbillid"));
		}

		String selectProperties = "id,paidallamount,billentry.id,billentry.entrysettleorg";

		DynamicObject[] dataCollection = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties,
				new QFilter("id", "in", idFilter).toArray());

		if (dataCollection == null || dataCollection.length == 0) {
			trackLog.endInfo("mainbillid(pm_purorderbill) no exist in database" + idFilter);
			log.info("付款单反写采购订单已付款金额接口参数中的采购订单ID(mainbillid)不存在:-->" + idFilter);
			return false;
		}

		for (DynamicObject purOrderBill : dataCollection) {
			// 反写数据
			if (purOrderBill == null) {
				continue;
			}
			// For each loaded order the whole parameter list is scanned again, so cost grows as
			// orders times maps; each matching map adds its paidamount to the header
			// paidallamount.
			for (int i = 0; i < paramterMap.size(); i++) {
				Map<String, Object> map = paramterMap.get(i);
				if (map == null) {
					continue;
				}
				Long mainBillId = (Long) map.get("mainbillid");
				if (mainBillId == null || !mainBillId.equals((Long) purOrderBill.getPkValue())) {
					continue;
				}
				BigDecimal paidAmount = (BigDecimal) map.get("paidamount");
				if (paidAmount == null) {
					continue;
				}

				// 增加结算组织校验，结算组织不一致不处理
				Long mainBillEntryId = (Long) map.get("mainbillentryid");
				Long settleOrgId = (Long) map.get("orgid");
				// The settlement org check runs only when both orgid and mainbillentryid are
				// supplied; without either one, the amount is added without any org check.
				if (settleOrgId != null && mainBillEntryId != null) {
					boolean isExistSettleOrg = false;
					DynamicObjectCollection billEntry = purOrderBill.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : billEntry) {
						if (null == entry) {
							continue;
						}

						Long entryId = (Long) entry.getPkValue();

						if (!mainBillEntryId.equals(entryId)) {
							continue;
						}

						DynamicObject entrySettleOrg = entry.getDynamicObject("entrysettleorg");
						// A mismatch is flagged only when the matching entry has a settlement org
						// that differs from orgid. With orgid 10, an entry org of 20 skips the
						// map, while an entry with no org, or no entry matching mainbillentryid,
						// lets the amount through.
						if (entrySettleOrg != null && !settleOrgId.equals((Long) entrySettleOrg.getPkValue())) {
							// 结算组织不相等的情况下，校验不通过
							isExistSettleOrg = true;
						}
						break;
					}
					if (isExistSettleOrg) {
						// 结算组织存在不一致场景，不处理
						continue;
					}
				}

				BigDecimal oldPaidAmount = purOrderBill.getBigDecimal("paidallamount");
				if (oldPaidAmount == null) {
					oldPaidAmount = BigDecimal.ZERO;
				}
				// Accumulates onto the header total; an old value of 300 plus a paidamount of 200
				// gives 500, and a negative paidamount lowers the total.
				purOrderBill.set("paidallamount", oldPaidAmount.add(paidAmount));
			}
		}
		SaveServiceHelper.save(dataCollection);
		log.info("付款单反写采购订单成功");
		return true;
	}

	/**
	 * 付款申请单反写采购订单关联付款金额
	 * 
	 * @param paramterMap
	 *            包含详细信息Map列表
	 * @return 反写是否成功
	 */
	public boolean WbJoinAmount(List<Map<String, Object>> paramterMap) {
		trackLog.startInfo(serialization(paramterMap));
		if (paramterMap == null || paramterMap.size() <= 0) {
			log.info("付款申请单反写采购订单关联付款金额接口参数为空");
			return false;
		}
		log.info("付款申请单反写采购订单关联付款金额接口参数:-->" + paramterMap);

		int mapSize = paramterMap.size();
		List<Long> idFilter = new ArrayList<>();
		// 提取出mainBillId
		for (int i = 0; i < mapSize; i++) {
			Map<String, Object> map = paramterMap.get(i);
			if (map == null) {
				continue;
			}
			idFilter.add((Long) map.get("mainbillid"));
		}

		String selectProperties = "id,purbillentry_pay.id,purbillentry_pay.joinpayamount";

		DynamicObject[] dataCollection = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties,
				new QFilter("id", "in", idFilter).toArray());

		if (dataCollection == null || dataCollection.length == 0) {
			trackLog.endInfo("mainbillid (pm_purorderbill) no exist in database" + idFilter);
			log.info("付款申请单反写采购订单关联付款金额接口参数中的采购订单ID(mainbillid)不存在:-->" + idFilter);
			return false;
		}

		for (DynamicObject purOrderBill : dataCollection) {
			// 反写数据
			if (purOrderBill == null) {
				continue;
			}
			for (int i = 0; i < mapSize; i++) {
				Map<String, Object> map = paramterMap.get(i);
				if (map == null) {
					continue;
				}
				Long mainBillId = (Long) map.get("mainbillid");
				if (mainBillId == null || !mainBillId.equals((Long) purOrderBill.getPkValue())) {
					continue;
				}
				Long mainBillEntryId = (Long) map.get("mainbillentryid");
				BigDecimal joinAmount = (BigDecimal) map.get("joinamount");
				if (mainBillEntryId == null || joinAmount == null) {
					continue;
				}
				// Adds joinamount to the joinpayamount of the first pay entry whose id equals
				// mainbillentryid; if no entry matches, the map has no effect.
				DynamicObjectCollection purBillEntryPays = purOrderBill
						.getDynamicObjectCollection("purbillentry_pay");
				for (DynamicObject payEntry : purBillEntryPays) {
					if (payEntry == null) {
						continue;
					}
					if (mainBillEntryId.equals((Long) payEntry.getPkValue())) {
						BigDecimal oldEntryAmount = (BigDecimal) payEntry.get("joinpayamount");
						if (oldEntryAmount == null) {
							oldEntryAmount = BigDecimal.ZERO;
						}
						payEntry.set("joinpayamount", oldEntryAmount.add(joinAmount));
						break;
					}
				}
			}
		}
		SaveServiceHelper.save(dataCollection);
		log.info("付款申请单反写采购订单成功");
		return true;
	}

	/**
	 * 应付单核销反写采购订单应付数量
	 * 
	 * @param paramterMap
	 *            包含详细信息Map列表
	 * @return 反写是否成功
	 */
	public boolean WbJoinPayableQty(List<Map<String, Object>> paramterMap) {
		trackLog.startInfo(serialization(paramterMap));
		if (paramterMap == null || paramterMap.size() <= 0) {
			log.info("应付单核销反写采购订单应付数量接口参数为空");
			return false;
		}
		log.info("应付单核销反写采购订单应付数量接口参数:-->" + paramterMap);

		int mapSize = paramterMap.size();
		List<Long> idFilter = new ArrayList<>();
		// 提取出mainBillId
		for (int i = 0; i < mapSize; i++) {
			Map<String, Object> map = paramterMap.get(i);
			if (map == null) {
				continue;
			}
			idFilter.add((Long) map.get("mainbillid"));
		}

		// Only the order lines' payable quantity is loaded, because this method changes nothing
		// else.
		String selectProperties = "id,billentry.id,billentry.payablepriceqty";

		DynamicObject[] dataCollection = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties,
				new QFilter("id", "in", idFilter).toArray());

		if (dataCollection == null || dataCollection.length == 0) {
			trackLog.endInfo("mainbillid (pm_purorderbill) no exist in database" + idFilter);

			log.info("应付单核销反写采购订单应付数量接口参数中的采购订单ID(mainbillid)不存在:-->" + idFilter);
			return false;
		}

		for (DynamicObject purOrderBill : dataCollection) {
			// 反写数据
			if (purOrderBill == null) {
				continue;
			}
			for (int i = 0; i < mapSize; i++) {
				Map<String, Object> map = paramterMap.get(i);
				if (map == null) {
					continue;
				}
				Long mainBillId = (Long) map.get("mainbillid");
				if (mainBillId == null || !mainBillId.equals((Long) purOrderBill.getPkValue())) {
					continue;
				}
				Long mainBillEntryId = (Long) map.get("mainbillentryid");
				BigDecimal qty = (BigDecimal) map.get("qty");
				if (mainBillEntryId == null || qty == null) {
					continue;
				}
				DynamicObjectCollection billEntryEntrys = purOrderBill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : billEntryEntrys) {
					if (entry == null) {
						continue;
					}
					if (mainBillEntryId.equals((Long) entry.getPkValue())) {
						// A null payablepriceqty counts as zero, so an old quantity of 3 plus a
						// qty of 2 gives 5.
						BigDecimal oldEntryPayableQty = (BigDecimal) entry.get("payablepriceqty");
						if (oldEntryPayableQty == null) {
							oldEntryPayableQty = BigDecimal.ZERO;
						}
						entry.set("payablepriceqty", oldEntryPayableQty.add(qty));
						break;
					}
				}
			}
		}
		SaveServiceHelper.save(dataCollection);
		log.info("应付单核销反写采购订单成功");
		return true;
	}

	/**
	 * 反写采购订单应付数量和应付金额
	 * 
	 * @param paramterMap
	 *            包含详细信息Map列表
	 * @return 反写是否成功
	 */
	@Override
	@Deprecated
	public boolean WbPayableQtyAmount(List<Map<String, Object>> paramterMap) {
		trackLog.startInfo(serialization(paramterMap));
		if (paramterMap == null || paramterMap.size() <= 0) {
			log.info("反写采购订单应付数量和应付金额接口参数为空");
			return false;
		}
		log.info("反写采购订单应付数量和应付金额接口参数:-->" + paramterMap);

		String mainBillEntryId = "mainbillentryid";
		String entrySettleOrgId = "orgid";
		// 根据采购单行分组
		Map<Long, List<Map<String, Object>>> map = paramterMap.stream()
				.filter(item -> item.get(mainBillEntryId) != null && item.get(entrySettleOrgId) != null
						&& !"purself".equals(item.get("verifyrelation")))// 消减场景不做反写
				.collect(Collectors.groupingBy(item -> (Long) item.get(mainBillEntryId)));
		log.info("反写采购订单应付数量和应付金额接口参数过滤后数量：" + map.size());
		if (map.size() == 0) {
			return false;
		}

		String entryPrefix = "billentry.";
		String id = "id";
		// Filters orders by their line ids, so every order holding at least one listed line is
		// loaded in full, along with its other lines.
		QFilter qFilter = new QFilter(entryPrefix + id, "in", map.keySet());

		String[] selectFieldsArray = new String[] { id, "billentry", entryPrefix + id, entryPrefix + "entrysettleorg",
				entryPrefix + "payablepriceqty", entryPrefix + "payableamount" };
		DynamicObject[] dataCollection = BusinessDataServiceHelper.load("pm_purorderbill",
				String.join(",", selectFieldsArray), qFilter.toArray());
		if (dataCollection == null || dataCollection.length == 0) {
			trackLog.endInfo("mainbillentryid (pm_purorderbill) no exist in database" + qFilter);
			log.info("反写采购订单应付数量和应付金额接口参数中的采购订单分录不存在:-->" + map.keySet());
			return false;
		}

		// Set as soon as one map passes the org check, even if the sums later come to zero; it
		// decides both whether to save and what value is returned.
		boolean isUpdate = false;
		// 遍历采购单
		for (DynamicObject obj : dataCollection) {
			DynamicObjectCollection objCol = obj.getDynamicObjectCollection("billentry");
			if (objCol != null && objCol.size() != 0) {
				// 遍历采购单分录
				for (DynamicObject entryObj : objCol) {
					long entryId = entryObj.getLong("id");
					List<Map<String, Object>> mapList = map.get(entryId);
					if (mapList == null) {
						continue;
					}
					// 遍历需要更新的数量和金额列表
					BigDecimal updateSumQty = BigDecimal.ZERO;
					BigDecimal updateSumAmount = BigDecimal.ZERO;
					for (Map<String, Object> data : mapList) {
						DynamicObject entrySettleOrg = entryObj.getDynamicObject("entrysettleorg");
						// 结算组织一致才反写
						if (entrySettleOrg != null && entrySettleOrg.getPkValue().equals(data.get(entrySettleOrgId))) {
							isUpdate = true;// 符合更新的条件
							BigDecimal updateQty = (BigDecimal) data.get("verifyqty");
							if (updateQty != null) {
								updateSumQty = updateSumQty.add(updateQty);
							}
							BigDecimal updateAmount = (BigDecimal) data.get("verifyamt");
							if (updateAmount != null) {
								updateSumAmount = updateSumAmount.add(updateAmount);
							}
						}
					}
					// Zero sums leave the field untouched; for example, verifyqty values of +5 and
					// -5 on the same line cancel out, and payablepriceqty is not written.
					if (updateSumQty.compareTo(BigDecimal.ZERO) != 0) {
						addBigDecimalOfDynamicObject(entryObj, "payablepriceqty", updateSumQty);
					}
					if (updateSumAmount.compareTo(BigDecimal.ZERO) != 0) {
						addBigDecimalOfDynamicObject(entryObj, "payableamount", updateSumAmount);
					}
				}
			}
		}
		if (isUpdate) {
			SaveServiceHelper.save(dataCollection);
		}
		log.info("反写采购订单应付数量和应付金额接口执行结果：" + isUpdate);
		return isUpdate;
	}

	/**
	 * Returns null for a blank entity number or an empty id list. Otherwise it returns a map keyed
	 * by the source bill id of each transfer bill, where each value holds a success flag and, on
	 * failure, a message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<Object, Map<String, Object>> deleteTansferBill(String sourceentitynumber, List<Object> ids) {
		trackLog.startInfo(sourceentitynumber + serialization(ids));
		if (StringUtils.isBlank(sourceentitynumber) || ids == null || ids.isEmpty()) {
			log.info("反审核并删除物权转移单接口参数为空");
			return null;
		}

		Map<Object, Map<String, Object>> result = new HashMap<>(ids.size());

		// 找到下游物权转移单
		Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(sourceentitynumber,
				ids.toArray(new Long[0]));
		// Only pm_transferbill targets are handled; other target types from the tracker are
		// ignored, and finding none returns the empty result.
		HashSet<Long> value = findTargetBills == null ? null : findTargetBills.get("pm_transferbill");
		if (value == null || value.isEmpty()) {
			trackLog.endInfo(serialization(result));
			return result;
		}

		List<Long> transferIds = new ArrayList<>(value);// 物权转移单id

		DynamicObject[] bills = BusinessDataServiceHelper.load("pm_transferbill",
				"id,billno,billstatus,billentry.settlestatus,billentry.srcbillid", new QFilter[] {
						new QFilter("id", "in", transferIds) });
		if (bills == null || bills.length <= 0) {
			trackLog.endInfo(serialization(result));
			return result;
		}

		List<Object> unSettleAuditBills = new ArrayList<>(bills.length);// 未结算且已审核单据的id
		List<Object> unSettleSubmitBills = new ArrayList<>(bills.length);// 未结算且已提交单据的id
		List<Object> unSettleSaveBills = new ArrayList<>(bills.length);// 未结算且已保存单据的id
		List<Object> settleBills = new ArrayList<>(bills.length);// 已结算单据的id

		for (DynamicObject bill : bills) {
			if (bill == null || bill.get("billentry") == null) {
				continue;
			}

			// The source id is taken from the first non-null line's srcbillid. Two transfer bills
			// with the same source share one result key, so the later bill's map replaces the
			// earlier one.
			boolean isSettle = false;
			Object srcBillId = null;
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				if (entry == null) {
					continue;
				}

				if (srcBillId == null) {
					srcBillId = entry.get("srcbillid");
				}

				String settleStatus = entry.getString("settlestatus");
				// Any line with settlement status B or C marks the whole bill as settled and stops
				// the line scan.
				if ("B".equals(settleStatus) || "C".equals(settleStatus)) {
					isSettle = true;
					break;
				}
			}

			Map<String, Object> map = new HashMap<>(6);
			Object pkValue = bill.getPkValue();
			if (isSettle) {// 如果物权转移单已结算，则返回失败信息
				map.put("success", Boolean.FALSE);
				map.put("message", String.format(
						ResManager.loadKDString("下游单据物权转移单%1$s已VMI结算，不能反审核。", "PurServiceImpl_0",
								"scmc-pm-mservice", new Object[0]),
						bill.get("billno"), bill.get("billno")));
			} else {
				// The success flag is set before any operation runs, and the outcomes of the
				// operations below do not change it. A bill whose status is not A, B or C is
				// reported as successful but is not touched.
				map.put("success", Boolean.TRUE);

				String billStatus = bill.getString("billstatus");
				if ("C".equals(billStatus)) {// 物权转移单已审核
					unSettleAuditBills.add(pkValue);
				} else if ("B".equals(billStatus)) {// 物权转移单已提交
					unSettleSubmitBills.add(pkValue);
				} else if ("A".equals(billStatus)) {// 物权转移单已保存
					unSettleSaveBills.add(pkValue);
				}
			}

			result.put(srcBillId, map);
		}

		// 如果已结算单据数量与筛选的下游单据数量一致，直接结束
		if (settleBills.size() == value.size()) {
			trackLog.endInfo(serialization(result));
			return result;
		}

		// 处理已审核
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		if (unSettleAuditBills != null && unSettleAuditBills.size() > 0) {
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "pm_transferbill",
					unSettleAuditBills.toArray(new Object[0]), option);
			// If unaudit fails as a whole, none of these bills is deleted, and their result
			// entries still say success.
			if (unAuditResult.isSuccess()) {// 如果反审核成功
				if (!unAuditResult.getSuccessPkIds().isEmpty()) {// 输出反审核成功的单据ID
					List<Object> unAuditSuccessPkIds = unAuditResult.getSuccessPkIds();

					// 删除
					OperationServiceHelper.executeOperate("delete", "pm_transferbill",
							unAuditSuccessPkIds.toArray(new Object[0]), option);
				}
			}
		}

		// 处理已提交
		if (unSettleSubmitBills != null && unSettleSubmitBills.size() > 0) {
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", "pm_transferbill",
					unSettleSubmitBills.toArray(new Object[0]), option);
			if (unSubmitResult.isSuccess()) {// 如果撤回成功
				if (!unSubmitResult.getSuccessPkIds().isEmpty()) {// 输出撤回成功的单据ID
					List<Object> unAuditSuccessPkIds = unSubmitResult.getSuccessPkIds();

					// 删除
					OperationServiceHelper.executeOperate("delete", "pm_transferbill",
							unAuditSuccessPkIds.toArray(new Object[0]), option);
				}
			}
		}

		// 处理已保存
		if (unSettleSaveBills != null && unSettleSaveBills.size() > 0) {
			// 删除
			OperationServiceHelper.executeOperate("delete", "pm_transferbill",
					unSettleSaveBills.toArray(new Object[0]), option);

		}
		trackLog.endInfo(serialization(result));
		return result;
	}

	/**
	 * 付款单反写采购订单
	 * 
	 * @param entryId
	 *            采购订单分录id
	 * @param paidAmount
	 *            付款单本次结算预付款金额
	 * @param entity
	 *            采购订单
	 */
	private void purOrderBillPayment(Long entryId, BigDecimal paidAmount, DynamicObject entity) {
		// The header total is read before the loop but written only when a pay entry with the
		// given id is found, so an unknown entry id leaves both header and entries unchanged. For
		// example, a header of 100 with an entry of 40 and a paidAmount of 30 gives 130 and 70.
		BigDecimal oldPaidAmount = entity.getBigDecimal("paidpreallamount");
		if (oldPaidAmount == null) {
			oldPaidAmount = ZERO;
		}
		DynamicObjectCollection payEntries = entity.getDynamicObjectCollection("purbillentry_pay");
		if (payEntries == null || payEntries.size() < 1) {
			return;
		}
		for (DynamicObject payEntry : payEntries) {
			if (payEntry == null) {
				continue;
			}
			Long pkValue = (Long) payEntry.getPkValue();
			if (!entryId.equals(pkValue)) {
				continue;
			}
			BigDecimal oldEntryAmount = (BigDecimal) payEntry.get("paidamount");
			if (oldEntryAmount == null) {
				oldEntryAmount = ZERO;
			}
			payEntry.set("paidamount", oldEntryAmount.add(paidAmount));
			entity.set("paidpreallamount", oldPaidAmount.add(paidAmount));
			break;
		}
	}

	/**
	 * 退款单反写采购订单
	 *
	 * @param operate
	 *            反写操作
	 * @param refundAmount
	 *            退款单本次退款金额
	 * @param entity
	 *            采购订单
	 */
	private void purOrderBillRefund(String operate, BigDecimal refundAmount, DynamicObject entity) {
		// Cancel operations work with the entry's payamount as the ceiling, and other refund
		// operations work with zero as the floor. The running header total is kept in
		// oldPaidAmount and written once at the end.
		boolean iscancel = "cancelRefund".equals(operate) || "cancelRenote".equals(operate);
		BigDecimal oldPaidAmount = entity.getBigDecimal("paidpreallamount");
		if (oldPaidAmount == null) {
			oldPaidAmount = ZERO;
		}
		DynamicObjectCollection payEntries = entity.getDynamicObjectCollection("purbillentry_pay");
		if (payEntries == null || payEntries.size() < 1) {
			return;
		}

		// 从最后的分录开始进行退款
		for (int j = payEntries.size() - 1; j >= 0; j--) {
			DynamicObject payEntry = payEntries.get(j);
			if (payEntry == null) {
				continue;
			}
			boolean isPrePay = payEntry.getBoolean("isprepay");
			// Non-prepay entries are skipped entirely; a refund is spread only over prepay
			// entries.
			if (!isPrePay) {
				continue;
			}
			BigDecimal oldEntryAmount = (BigDecimal) payEntry.get("paidamount");
			if (oldEntryAmount == null) {
				oldEntryAmount = ZERO;
			}
			BigDecimal oldEntryJoinAmount = (BigDecimal) payEntry.get("joinpayamount");
			BigDecimal toPayAmount = (BigDecimal) payEntry.get("payamount");
			if (oldEntryJoinAmount == null) {
				oldEntryJoinAmount = ZERO;
			}
			if (isOutOfEntryAmount(iscancel, oldEntryAmount, refundAmount, toPayAmount)) {
				if (iscancel) {// 取消退款 计算差值
					// 分录上本次应付金额 - 已付预付款金额 = cancelNum
					BigDecimal cancelNum = toPayAmount.subtract(oldEntryAmount);
					if (cancelNum.compareTo(ZERO) != 0) {
						// 更新修改的退款金额
						refundAmount = refundAmount.add(cancelNum);
						payEntry.set("joinpayamount", oldEntryJoinAmount.add(cancelNum));
						payEntry.set("paidamount", toPayAmount);
						oldPaidAmount = oldPaidAmount.add(cancelNum);
					}
				} else {
					// 使用剩余的退款金额冲销剩下的分录金额，继续循环
					refundAmount = refundAmount.subtract(oldEntryAmount);
					payEntry.set("joinpayamount", oldEntryJoinAmount.subtract(oldEntryAmount));
					payEntry.set("paidamount", ZERO);
					oldPaidAmount = oldPaidAmount.subtract(oldEntryAmount);
				}
			} else {
				// 冲销完成
				payEntry.set("paidamount", oldEntryAmount.subtract(refundAmount));
				payEntry.set("joinpayamount", oldEntryJoinAmount.subtract(refundAmount));
				oldPaidAmount = oldPaidAmount.subtract(refundAmount);
				break;
			}
		}
		// If the loop runs out of prepay entries before the refund is used up, only the portion
		// already applied is reflected in the header.
		entity.set("paidpreallamount", oldPaidAmount);
	}

	/**
	 * For a cancel, reports overflow when the entry's paid amount minus the refund would exceed
	 * payamount. For a refund, it reports overflow when that result would fall below zero. The
	 * cancel branch assumes payamount is not null.
	 */
	private boolean isOutOfEntryAmount(boolean iscancel, BigDecimal oldEntryAmount, BigDecimal refundAmount,
			BigDecimal toPayAmount) {
		if (iscancel) {
			return oldEntryAmount.subtract(refundAmount).compareTo(toPayAmount) > 0;
		} else {
			return oldEntryAmount.subtract(refundAmount).compareTo(ZERO) < 0;
		}
	}

	/**
	 * 增加动态模型中BigDecimal属性
	 *
	 * @param dynamicObject
	 *            动态属性
	 * @param propertyName
	 *            属性名
	 * @param add
	 *            增加值
	 */
	private void addBigDecimalOfDynamicObject(DynamicObject dynamicObject, String propertyName, BigDecimal add) {
		// A null current value counts as zero, so adding 5 to an unset field stores 5.
		BigDecimal oldNum = dynamicObject.getBigDecimal(propertyName);
		if (oldNum == null) {
			oldNum = BigDecimal.ZERO;
		}
		dynamicObject.set(propertyName, oldNum.add(add));
	}

	/**
	 * Returns "param is null" for null and JSON for a Map or List; any other type gives an empty
	 * string.
	 */
	private String serialization(Object object) {
		String jsonString = "";

		if (object == null) {
			jsonString = "param is null";
		} else if (object instanceof Map || object instanceof List) {
			jsonString = SerializationUtils.toJsonString(object);
		}
		return jsonString;
	}

}
