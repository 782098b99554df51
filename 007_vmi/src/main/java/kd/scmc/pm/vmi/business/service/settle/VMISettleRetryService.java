/*
 * Retries VMI settlement for settlement lot numbers whose records earlier failed to settle or to
 * reverse. Lot numbers are handled in chunks of 100. Within each chunk, failed records are split
 * by their inner-transaction flag: inner ones go to VMIInnerDealService and the rest go through
 * simpleSettleRetry. All outcomes are merged into one OperationResult. On the non-inner path, each
 * lot locks its source transfer bills, runs RetrySettleHandler, and then updates and saves the
 * settlement log held by the instance.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * 重试结算
 * 
 *
 */
public class VMISettleRetryService {
	
	/**
	 * Created by buildSettleLog before the per-lot loop, because the loop's catch and finally
	 * blocks use it; the same object is updated and saved once per lot.
	 */
	private VMISettleLogInfo settleLogInfo;
	private static final Log log = LogFactory.getLog(VMISettleRetryService.class);
	/**
	 * Caps how many error infos merageRetryOp copies into the accumulated result; it is public and
	 * non-final, so changing it affects every instance.
	 */
	public static int ERRORINFOCOUNT = 100;
	/**
	 * 查询结算记录字段
	 */
	private static String queryRecordField = "id,"
			+ "settletype,"
			+ "settlelotno,"
			+ "settleresult,"
			+"billentry," 
			+"billentry.qty,billentry.baseqty,billentry.auxqty," 
			+"billentry.purinbillentity,"
			+"billentry.purinbillid,"
			+"billentry.purinbillstatus,"
			+"billentry.purinbillnumber,"
			+"billentry.purinbillentryseq,"
			+"billentry.purinbillentryid,"
			+"billentry.invbillentity,"
			+"billentry.invbillid,"
			+"billentry.invbillstatus,"
			+"billentry.invbillnumber,"
			+"billentry.invbillentryid,"
			+"billentry.invbillentryseq,"
			+"billentry.srcbillentryid,"
			+"billentry.srcbillnumber,"
			+"billentry.srcbillid,"
			+"billentry.srcbillform";

	/**
	 * 重试结算
	 * 
	 * @param settleLotNos
	 * @return
	 */
	public static OperationResult retrySettle(String... settleLotNos) {
        // A new instance per call keeps settleLogInfo from being shared between separate retry
        // requests.
        VMISettleRetryService service = new VMISettleRetryService();
		return service.retry(settleLotNos);
	}

	/**
	 * 重试结算逻辑
	 * 
	 * @param allSettleLotNos
	 * @return
	 */
	private OperationResult retry(String... allSettleLotNos) {
		// 已经结算失败的单据
		List<List<String>> partition = CommonUtil.partition(Arrays.asList(allSettleLotNos), 100);
		// Created once outside the loop and passed back through mergeResult, so it accumulates
		// counts, errors and success state across every chunk.
		OperationResult result = new OperationResult();
        for (int i = 0; i < partition.size(); i++) {
        	List<String> settleLotNos = partition.get(i);
			// Only records in settle-fail or reverse-fail state come back, so lots that already
			// succeeded produce no rows and are left untouched.
			QFilter settleResultFilter = new QFilter("settleresult", "in",
					new String[] { VMISettleResultEnum.SETTLEFAIL.getValue(), VMISettleResultEnum.REVERSEFAIL.getValue() });
			DataSet query = VMISettleRecordHelper.queryTransferBillAndRecord(settleLotNos.toArray(new String[0]),
					settleResultFilter);
			// Both maps key record ids by lot number; a lot can appear in both maps if its rows
			// carry different flags.
			Map<String, List<Long>> innerDealRecordIds = new HashMap<>(10);
			Map<String, List<Long>> isNotInnerDealRecordIds = new HashMap<>(10);

			for (Row row : query) {
				String settlelotno = row.getString("settlelotno");
				Boolean isintertransaction = row.getBoolean("isintertransaction");
				Long recordid = row.getLong("recordid");
				// A missing flag counts as not inner-transaction, so such rows take the
				// simpleSettleRetry path.
				if (isintertransaction == null || Boolean.FALSE.equals(isintertransaction)) {
					// Fetches the lot's list or creates it the first time the lot is seen; the put
					// stores a newly created list in the map.
					List<Long> notRecordIds = isNotInnerDealRecordIds.get(settlelotno);
					if (notRecordIds == null) {
						notRecordIds = new ArrayList<>(5);
					}
					notRecordIds.add(recordid);
					isNotInnerDealRecordIds.put(settlelotno, notRecordIds);
				} else {
					List<Long> innerRecordIds = innerDealRecordIds.get(settlelotno);
					if (innerRecordIds == null) {
						innerRecordIds = new ArrayList<>(5);
					}
					innerRecordIds.add(recordid);
					innerDealRecordIds.put(settlelotno, innerRecordIds);
				}
			}
			// The rows have all been copied into the two maps by this point, so the data set is no
			// longer needed.
			query.close();
			OperationResult innnerSettleNoRetryOpR = new OperationResult();
			OperationResult notInnerSettleNoRetryOpR = new OperationResult();

			// Each service is called only when its map has entries; otherwise an empty
			// OperationResult is merged in its place.
			if (!CommonUtils.isNull(innerDealRecordIds)) {
				innnerSettleNoRetryOpR = VMIInnerDealService.innerDealSettleRetry(innerDealRecordIds);
			}

			if (!CommonUtils.isNull(isNotInnerDealRecordIds)) {
				notInnerSettleNoRetryOpR = simpleSettleRetry(isNotInnerDealRecordIds);
			}
			result = mergeResult(result, innnerSettleNoRetryOpR, notInnerSettleNoRetryOpR);
		}
			return result;
	}

	/**
	 * 重试结算处理方案
	 * 
	 * @param oneBatch
	 * @return
	 */
	private OperationResult simpleSettleRetry(Map<String, List<Long>> oneBatch) {
		OperationResult result = new OperationResult();
		// Flattens the record ids of all lots into one set, so the first load needs a single
		// query.
		HashSet<Long> oneBatchRecordIds = new HashSet<>(10);
		oneBatch.forEach((k, v) -> {
			oneBatchRecordIds.addAll(v);
		});
		QFilter settleNofilter = new QFilter("id", "in", oneBatchRecordIds);
		// 根据批次加载结算数据
		DynamicObject[] records = BusinessDataServiceHelper.load(
				"pm_vmisettlerecord",
                "id,settlelotno,billentry,settletype,billentry.srcbillnumber,billentry.srcbillid", new QFilter[]{settleNofilter});
		// If none of the ids load, an empty result is returned and no settlement log is created or
		// saved.
		if (CommonUtils.isNull(records)) {
			return result;
		}
		// A single log object covers every lot in the batch; it is rewritten and saved again after
		// each lot.
		buildSettleLog(oneBatch.keySet().toArray(new String[0]), records);
		Map<String, ArrayList<Long>> settleNoAndRecordDym = VMISettleRecordHelper.groupBySettle(records);
		for (Map.Entry<String, ArrayList<Long>> oneSetlleNoEntry : settleNoAndRecordDym.entrySet()) {
			ArrayList<Long> recordIdList = oneSetlleNoEntry.getValue();
			// Reloads the lot's records with the full queryRecordField list, which setSelectField
			// can replace.
			DynamicObject[] oneLotRecord = BusinessDataServiceHelper.load("pm_vmisettlerecord",
					queryRecordField, new QFilter[] { new QFilter("id", "in", recordIdList) });
			if (oneLotRecord == null || oneLotRecord.length == 0) {
				continue;
			}
			// 转换数据
            List<DynamicObject> recordList = Arrays.asList(oneLotRecord);
            String settleLotNo = oneSetlleNoEntry.getKey();
            Map<Long, VMISettleRecordInfo> settleRecordInfoMap = VMISettleRecordHelper.convertDynamic2Info(recordList, VMISettleResultEnum.SETTLESCUESS);
			Set<Long> addDoVMIOPMutex = null;
			try {
				// 需要加锁的单据
				Map<Long, String> transferBillIdAndNo = getTransferBillIdAndNo(settleRecordInfoMap);

				// The lot goes ahead only if every distinct transfer bill was locked. For example,
				// 3 bills with only 2 locks granted gives the busy error, and that lot is not
				// settled.
				addDoVMIOPMutex = VMIMutexHelper.addDoVMIOPMutex(transferBillIdAndNo);
				if (addDoVMIOPMutex == null || addDoVMIOPMutex.isEmpty() || addDoVMIOPMutex.size() != transferBillIdAndNo.size()) {
					OperationResult oneSettleLotOpR = new OperationResult();
					// The failed lot counts one bill per record in settleRecordInfoMap.
					oneSettleLotOpR.setBillCount(settleRecordInfoMap.size());
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setTitle(ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_5", "scmc-pm-vmi", new Object[0]));
					String msg = String.format(ResManager.loadKDString("结算批号为 %1$s 重试结算失败，当前批次正在执行VMI其他操作，请稍后再试。", "VMISettleRetryService_13", "scmc-pm-vmi", new Object[0]),
							settleLotNo);
					errorInfo.setMessage(msg);
					errorInfo.setLevel(ErrorLevel.Error);
					oneSettleLotOpR.setSuccess(false);
					oneSettleLotOpR.addErrorInfo(errorInfo);
					OperateHelper.merageOpR(result, oneSettleLotOpR);
					// The message is recomputed from the accumulated result, so once any lot fails
					// it stays a failure message.
					result.setMessage(result.isSuccess()
							? ResManager.loadKDString("重试结算成功。", "VMISettleRetryService_8", "scmc-pm-vmi", new Object[0])
							: ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_5", "scmc-pm-vmi", new Object[0]));
					// Continuing still runs the finally block, so partially granted locks are
					// released and the log is saved.
					continue;
				}
				// 结算逻辑
				OperationResult retryOp = new RetrySettleHandler(settleRecordInfoMap).retry();
				// merageRetryOp also replaces the result message with the one from the handler.
				result = merageRetryOp(result, retryOp);
				// The log outcome is read from the accumulated result, so a failure in an earlier
				// lot also marks later lots' logs as failed.
				buildSettleLogByResult(result);
			} catch (Exception e) {
				// The stack trace is stored as a log tag. The exception is then rethrown, which
				// stops the remaining lots, but the finally block still releases the locks and
				// saves the log.
				String msg = e.getMessage() + Arrays.toString(e.getStackTrace());
                log.error("重试结算出错，", e);
                settleLogInfo.addSettleLogTag(msg);
                settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
				throw e;
			} finally {
				// Releases exactly the set of locks that was granted, which may be fewer than were
				// requested.
				if (addDoVMIOPMutex != null && !addDoVMIOPMutex.isEmpty()) {
					VMIMutexHelper.releaseVMIOPMutex(addDoVMIOPMutex);
				}
				VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
			}
		}
		return result;
	}

	/**
	 * 组装转移单单据id和单据编号
	 * 
	 * @param settleRecordInfoMap
	 * @return
	 */
	private Map<Long, String> getTransferBillIdAndNo(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
		// Keys are the source bill ids from every entry of every record. Entries that share a bill
		// collapse into one key, so the map size is the number of distinct bills the lock check
		// compares against.
		Map<Long, String> billIdAndNo = new HashMap<>(10);
		if (settleRecordInfoMap == null || settleRecordInfoMap.isEmpty()) {
			return billIdAndNo;
		}
		settleRecordInfoMap.values().forEach(rec->{
			Map<Long, VMISettleRecordEntryInfo> entryInfos = rec.getEntryInfos();
			if (entryInfos == null || entryInfos.isEmpty()) {
				return;
			}
			entryInfos.values().forEach(row->{
				String s = billIdAndNo.put(row.getSrcBillId(), row.getSrcBillNumber());
			});
		});
		return billIdAndNo;
	}

	/**
	 * 合并结果
	 * 
	 * @param result
	 * @param innnerSettleNoReverseOpR
	 * @param notInnerSettleNoReverseOpR
	 * @return
	 */
	private static OperationResult mergeResult(OperationResult result, OperationResult innnerSettleNoReverseOpR,
			OperationResult notInnerSettleNoReverseOpR) {
		// Either result may be absent; only the present ones are merged into result.
		if (innnerSettleNoReverseOpR != null) {
			OperateHelper.merageOpR(result, innnerSettleNoReverseOpR);
		}
		if (notInnerSettleNoReverseOpR != null) {
			OperateHelper.merageOpR(result, notInnerSettleNoReverseOpR);
		}
		// The message reflects overall success after both merges.
		result.setMessage(result.isSuccess() ? ResManager.loadKDString("重试结算成功。", "VMISettleRetryService_8", "scmc-pm-vmi", new Object[0])
				: ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_5", "scmc-pm-vmi", new Object[0]));
		return result;
	}

	/**
	 * 重试结算结果合并
	 * 
	 * @param result
	 * @param opResult
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private OperationResult merageRetryOp(OperationResult result, OperationResult opResult) {
		// Bill counts, success ids and bill numbers add up. Message, show flag, finish time and
		// sign flag are overwritten by the latest handler result.
		result.setBillCount(result.getBillCount() + opResult.getBillCount());
		result.setMessage(opResult.getMessage());
		result.setShowMessage(opResult.isShowMessage());
		result.getSuccessPkIds().addAll(opResult.getSuccessPkIds());
		result.getBillNos().putAll(opResult.getBillNos());
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
			// Only OperateErrorInfo entries are copied; other validate infos are dropped.
			if (!(errorInfo instanceof OperateErrorInfo)) {
				continue;
			}
			// The cap counts every info already in result, including infos from earlier lots. For
			// example, with 98 already present and 5 new errors, 2 are added and copying stops at
			// 100.
			if (result.getAllErrorOrValidateInfo().size() >= ERRORINFOCOUNT) {
				break;
			}
			OperateErrorInfo error = (OperateErrorInfo) errorInfo;
			result.addErrorInfo(error);
		}

		result.setCancelWriteLog(opResult.isCancelWriteLog());
		result.setFinishedTime(opResult.getFinishedTime());
		result.setNeedSign(opResult.isNeedSign());
		result.setSuccess(result.isSuccess() && opResult.isSuccess());
		return result;
	}

	/**
	 * 构建结算日志
	 * 
	 * @param result
	 */
	private void buildSettleLogByResult(OperationResult result) {
        boolean success = result.isSuccess();
        if (!success) {
            // On failure the whole result is serialized to JSON and kept as a log tag.
            settleLogInfo.addSettleLogTag(SerializationUtils.toJsonString(result));
            settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
        } else {
            settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
        }
    }
	
	/**
	 * construct settle opLog
	 * @param settleLotNos
	 * @param records
	 */
	private void buildSettleLog(String[] settleLotNos, DynamicObject[] records) {
        // Keyed by bill number mapping to id, the reverse of getTransferBillIdAndNo; if a number
        // repeats, the last id seen is kept.
        Map<String, Long> transferBillNoAndIdMap = new HashMap<>(10);
        String settleType = null;
        if (!CommonUtils.isNull(records)) {
            for (DynamicObject bill : records) {
            	DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            	// Overwritten for each record, so the log carries the settle type of the last
            	// record loaded.
            	settleType = bill.getString("settletype");
            	for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject row = billEntrys.get(i);
					String billNo = row.getString("srcbillnumber");
					long billId = row.getLong("srcbillid");
					transferBillNoAndIdMap.put(billNo, billId);
				}
            }
        }
        // The batch's lot numbers are serialized as the log's parameter string.
        String paramString = SerializationUtils.toJsonString(settleLotNos);
        // Replaces any log object left over from an earlier call on this instance.
        settleLogInfo = new VMISettleLogInfo(new Date(), settleType, VMISettleOpEnum.RETRY.getValue(), paramString);
        settleLogInfo.setTransferBillNoAndBillIdMap(transferBillNoAndIdMap);
    }
	
	public static void setSelectField(String fields) {
		// The field is static, so the new list applies to every instance; it is read only when
		// each lot's records are reloaded in simpleSettleRetry.
		queryRecordField = fields;
	}
}
