/*
 * Settles vendor-managed-inventory ownership-transfer bills (pm_transferbill) by loading the
 * requested entry rows, splitting the bills into inner-transaction and ordinary ones, and sending
 * each group down its own path. Inner-transaction bills go to VMIInnerDealService. Ordinary bills
 * are locked per bill id, checked against settlement models keyed by source bill entity, and
 * settled one entity group at a time through an ordered chain of settle actions that share a
 * context, a record map and a log. The static vmiSettle picks the concrete subclass by settle
 * type, and subclasses supply the before and after hooks. Per-run state lives in the result and
 * settleLogInfo fields: settleLogInfo is built in doSimpleSettle before doSettle or deleteFailBill
 * use it, so those calls depend on that order.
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
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMIMutexHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.action.AbstractVMISettleAction;
import kd.scmc.pm.vmi.business.service.settle.action.AddVirtualBillInfoAction;
import kd.scmc.pm.vmi.business.service.settle.action.DoVirtualBillAuditOperationAction;
import kd.scmc.pm.vmi.business.service.settle.action.DoVirtualBillSubmitOperationAction;
import kd.scmc.pm.vmi.business.service.settle.action.FilterSourceBillAction;
import kd.scmc.pm.vmi.business.service.settle.action.GenereateSettleBillAction;
import kd.scmc.pm.vmi.business.service.settle.action.GetCurrentSettleQtyAction;
import kd.scmc.pm.vmi.business.service.settle.action.SaveSettleRecordAction;
import kd.scmc.pm.vmi.business.service.settle.action.UpdateSettleRecordAction;
import kd.scmc.pm.vmi.business.service.settle.action.WriteBackExcutedQtyAndStatusAction;
import kd.scmc.pm.vmi.business.service.settle.action.WriteBackExcutedStatusAction;
import kd.scmc.pm.vmi.business.service.settle.factory.VMISettleFactory;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleContext;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.sdk.scmc.pm.extpoint.IVMISettleCasePlugin;

/**
 * Abstract settlement template; subclasses must implement beforeDoSettleAction and
 * afterDoSettleAction, and may override afterMutexControl, getSelectField, getSettleActions,
 * getSettleModelFromSettleBills, filterNeedSettleTransferBills and buildVMISettleContext to change
 * the ordinary settle path.
 */
public abstract class VMISettleService {
	/**
	 * 日志打印
	 */
	private static final Log log = LogFactory.getLog(VMISettleService.class);
	/** 结算日志信息 */
	private VMISettleLogInfo settleLogInfo;
	/**
	 * Starts as an empty result; the inner-transaction path replaces it, and the ordinary path
	 * merges into it, so getResult returns the combined outcome of both paths for this instance.
	 */
	private VMISettleResult result=new VMISettleResult();

	/**
	 * 执行结算
	 * 
	 * @param settleParam
	 *            用于结算的参数
	 * @return
	 */
	public static VMISettleResult vmiSettle(VMISettleParam settleParam) {
		// Logs the raw parameter before the settle type is resolved, so a failed lookup still
		// leaves the request in the log.
		log.info("vmiSettle方法 结算参数为：" + settleParam);
		// The factory maps the settle type to a subclass; a null return means the type is unknown
		// and ends the call with a KDBizException.
		VMISettleService vmiSettleService = VMISettleFactory.getInstance(settleParam.getSettleType());
		if (vmiSettleService == null) {
			throw new KDBizException(
					ResManager.loadKDString("结算失败，未找到对应的结算类型。", "VMISettleService_15", "scmc-pm-vmi", new Object[0]));
		}
		return vmiSettleService.excuteSettle(settleParam);
	}

	/**
	 * 执行结算
	 * 
	 * @param settleParam
	 *            用于结算的参数
	 * @return
	 */
	private VMISettleResult excuteSettle(VMISettleParam settleParam) {
		
		// Keys are transfer entry ids and values are their bill ids; only the keys drive the query
		// below.
		Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
		
        // Loads every bill owning at least one requested entry, ordered by srcbillform; a bill
        // comes back with all of its entries, so the next step trims the unrequested ones.
        DynamicObject[] settleBills = BusinessDataServiceHelper.load("pm_transferbill", this.getSelectField(), new QFilter[]{new QFilter("billentry.id", "in", transferEntryIdAndBillIdMap.keySet())},"srcbillform");
        // Entries not listed in the request are removed in place, so all later steps see only rows
        // that were asked for.
        settleBills = this.filterNeedSettleTransferBills(settleBills, transferEntryIdAndBillIdMap);
        // Inner-transaction bills are settled first; their result replaces the field, so the
        // ordinary path below merges onto it.
        DynamicObject[] innerDealBills = this.getIsInnerDealBill(settleBills, true);
        if (!CommonUtils.isNull(innerDealBills)) {
            VMISettleParam innerSettleParam = this.rebuildSettleParam(innerDealBills, settleParam);
            this.result= this.doInnerDealSettle(innerSettleParam, innerDealBills);
        }

		// The same trimmed bills filtered the other way; a bill falls into exactly one of the two
		// groups by its isintertransaction flag.
		DynamicObject[] notInnerDealsettleBills = this.getIsInnerDealBill(settleBills, false);
        if (!CommonUtils.isNull(notInnerDealsettleBills)) {
			// Initialised to an empty set so the finally block has something non-null to test even
			// if addMutex throws.
			Set<Long> addMutexSuccessIds = new HashSet<>(10);
			try {
				addMutexSuccessIds = addMutex(notInnerDealsettleBills);
				// The hook runs with whatever ids were locked, including an empty set, before the
				// early return below.
				afterMutexControl(addMutexSuccessIds);
				// When no ordinary bill could be locked, only the inner-transaction result (or the
				// initial empty one) is returned.
				if (addMutexSuccessIds.isEmpty()) {
					return this.result;
				}
				//加锁成功的单据再重新构建结算参数
				List<DynamicObject> list = new ArrayList<>(Arrays.asList(notInnerDealsettleBills));
				// Walks backwards so removing by index does not shift unvisited items; for [A,B,C]
				// with B unlocked, i=2 keeps C, i=1 removes B, i=0 keeps A.
				for (int i = list.size() - 1; i >= 0; i--) {
					DynamicObject bill = list.get(i);
					Long pkValue = (Long)bill.getPkValue();
					if(!addMutexSuccessIds.contains(pkValue)) {
						list.remove(i);
					}
				}
				notInnerDealsettleBills = list.toArray(new DynamicObject[0]);
				// The parameter is rebuilt from the locked bills only, so entries of bills locked
				// by another run are left out of this settlement.
				VMISettleParam isNotInnerSettleParam = this.rebuildSettleParam(notInnerDealsettleBills, settleParam);
				//VMI普通结算
				this.result.merge(this.doSimpleSettle(isNotInnerSettleParam, notInnerDealsettleBills));
			}catch (Exception e) {
				log.error("VMI结算非内部交易结算出错，",e);
				// The exception is rethrown after logging; the finally block still releases the
				// locks taken here.
				throw e;
			}finally {
				// Releases just the ids this call locked, never ids held by another run.
				if (addMutexSuccessIds != null && !addMutexSuccessIds.isEmpty()) {
	        		VMIMutexHelper.releaseVMIOPMutex(addMutexSuccessIds);
	        	}
			}
		}
        return this.result;
	}

	/**
	 * 加锁
	 */
	private Set<Long> addMutex(DynamicObject[] settleBills) {
		// Maps bill id to bill number for the mutex helper; a repeated bill id keeps the last
		// number seen.
		Map<Long,String> billIdAndNo=new HashMap<>(10);
		Set<Long> addMutexSuccessIds = new HashSet<>(10);
		if(settleBills==null||settleBills.length==0) {
			return addMutexSuccessIds;
		}
		for (int i = 0; i < settleBills.length; i++) {
			DynamicObject bill = settleBills[i];
			Long pkValue = (Long)bill.getPkValue();
			String billno = bill.getString("billno");
			billIdAndNo.put(pkValue, billno);
		}
		// The returned set holds the ids the helper reports as locked, which can be fewer than
		// were requested.
		addMutexSuccessIds = VMIMutexHelper.addDoVMIOPMutex(billIdAndNo);
		return addMutexSuccessIds;
	}

	/** 加锁后执行 加锁成功后加锁失败前执行** */
	protected void afterMutexControl(Set<Long> addMutexSuccessIds){

	}
	/** 重建结算参数
	 * @param settleBills
	 * @param settleParam */
	private VMISettleParam rebuildSettleParam(DynamicObject[] settleBills, VMISettleParam settleParam) {
		// With no bills the original parameter is returned unchanged rather than an empty one.
		if(CommonUtils.isNull(settleBills)) {
			return settleParam;
		}
		// Every entry still on each bill is mapped to its bill id; because entries were trimmed
		// earlier, this is the requested subset for these bills only.
		Map<Long, Long> sourceMap = new HashMap<>(10);
		for (int i = 0; i < settleBills.length; i++) {
			DynamicObject settleBill = settleBills[i];
			Long billId = (Long)settleBill.getPkValue();
			DynamicObjectCollection billEntry = settleBill.getDynamicObjectCollection("billentry");
			if(!CommonUtils.isNull(billEntry)) {
				for (DynamicObject entry : billEntry) {
					Long entryId = (Long)entry.getPkValue();
					sourceMap.put(entryId,billId);
				}
			}
		}
		// The new parameter keeps the settle type and the extra parameter map, replacing only the
		// entry-to-bill map.
		VMISettleParam param = new VMISettleParam(settleParam.getSettleType());
		param.setParam(settleParam.getParam());
		param.setTransferEntryIdAndBillIdMap(sourceMap);
		return param;
	}

	/**
         * 筛选出内部交易还是非内部交易物权转移单
         * @param settleBills
         *         物权转移单值
         * @param isInner
         *          内部交易还是非内部交易物权转移单  true内部交易物权转移单; false非内部交易物权转移单;
         * @return {@link DynamicObject[]}
         */
        private DynamicObject[] getIsInnerDealBill(DynamicObject[] settleBills, boolean isInner) {
            // Null or empty input yields an empty array, which the callers treat as nothing to
            // settle.
            if(settleBills==null||settleBills.length==0) {
                return new DynamicObject[0];
            }
            List<DynamicObject> bills = new ArrayList<>(10);
            for (int i = 0; i < settleBills.length; i++) {
                DynamicObject settleBill = settleBills[i];
                // Reads the isintertransaction flag loaded by getSelectField; the bill is kept
                // when it equals the requested side.
                boolean isInnerFromDB = settleBill.getBoolean("isintertransaction");
                if(isInner==isInnerFromDB) {
                    bills.add(settleBill);
                }
            }
            return bills.toArray(new DynamicObject[0]);
        }

	/**
         * 普通非内部交易结算
         * @param settleParam
         * @param settleBills
         * @return
         */
	private VMISettleResult doSimpleSettle(VMISettleParam settleParam, DynamicObject[] settleBills) {
		// Creates the run's log record; doSettle, deleteFailBill and the failure branches below
		// write to this field, so they must run after this line.
		settleLogInfo = VMISettleLogHelper.buildLogInfoBySettleParam(settleParam, VMISettleOpEnum.SETTLE);
		VMISettleLogHelper.addStepBegin(settleLogInfo,
				ResManager.loadKDString("结算开始", "VMISettleService_16", "scmc-pm-vmi", new Object[0]),
				TimeServiceHelper.now());
		// A null parameter or an empty entry map stops the run here with a failed result and the
		// message as log tag.
		String checkParamErrorStr = checkSettleParam(settleParam);
		if(!StringUtils.isBlank(checkParamErrorStr)) {
			settleLogInfo.addSettleLogTag(checkParamErrorStr);
			result.setSuccess(false);
			result.setMessage(checkParamErrorStr);
			VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
			return result;
		}
		// The subclass hook may drop, add or alter bills, so the entry map and groups below are
		// recomputed from its output.
		settleBills = this.beforeDoSettleAction(settleBills, settleParam);
		VMISettleLogHelper.addTransferBillInfo(settleLogInfo, settleBills);
		Map<Long, Long> transferEntryIdAndBillIdMap = this.getSettleTransferEntryIdAndBillIdMap(settleBills);
		log.info("vmiSettle方法 结算方式差异处理后的待结算的行id与单id为 ： " + transferEntryIdAndBillIdMap);
		// Models are fetched per source bill entity and may be adjusted by the extension point
		// before conversion.
		Map<String, VMISettleModelInfo> settleModelInfoMap = this.getSettleModelFromSettleBills(settleBills);
		log.info("vmiSettle方法 获取的结算模型的信息为：" + settleModelInfoMap);
		Map<String, List<DynamicObject>> groupBySrcBillEntity = this.groupBySrcEntity(settleBills);
		// Every group key must have a model; on failure the log is saved here because doSettle,
		// which saves it in its finally block, is not reached.
		String checkSettleModelErrMsg = this.checkSettleModel(groupBySrcBillEntity, settleModelInfoMap);
		if (!CommonUtils.isNull(checkSettleModelErrMsg)) {
			settleLogInfo.addSettleLogTag(checkSettleModelErrMsg);
			VMISettleLogHelper.addStepBegin(settleLogInfo,
					ResManager.loadKDString("结算完成", "VMISettleService_17", "scmc-pm-vmi", new Object[0]),
					TimeServiceHelper.now());
			VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
			result.setSuccess(false);
			result.setMessage(checkSettleModelErrMsg);
			return result;
		}
		// doSettle merges into and returns the same result object, and the subclass's after-hook
		// sees that final result.
		this.result = this.doSettle(settleModelInfoMap, groupBySrcBillEntity, settleParam);
		this.afterDoSettleAction(result);
		return result;
	}
	/**
	 * 物权转移单内部交易结算
	 * @param settleParam
	 * @param settleBills
	 * @return
	 */
	private VMISettleResult doInnerDealSettle(VMISettleParam settleParam, DynamicObject[] settleBills) {
        // Copies the array into a list because the inner-deal service takes a list.
        List<DynamicObject> innerDealBills = new ArrayList<>(10);
        Collections.addAll(innerDealBills,settleBills);
        return VMIInnerDealService.innerDealSettle(innerDealBills,settleParam);
        
    }
	/***
	 * 结算
	 * 
	 * @param schemes
	 *            结算模型的信息
	 * @param groupBySrcBillEntity
	 *            按源单实体分组后的结果
	 * @param settleParam
	 *            结算参数
	 * @return VMISettleResult 结算结果
	 */
	private VMISettleResult doSettle(Map<String, VMISettleModelInfo> schemes,
			Map<String, List<DynamicObject>> groupBySrcBillEntity, VMISettleParam settleParam) {
		// Holds the record map of the group being settled, so the catch and finally blocks can
		// write errors into it; it stays null if no group starts.
		Map<Long, VMISettleRecordInfo> settleRecordInfoMap = null;// 结算记录信息
		// Null means the loop never began; false means a group started but its records were not
		// saved yet.
		Boolean recordSaved = null;
		// Opens a trace span for the whole settlement; the outer finally closes it on every exit.
		TraceSpan thisSpan = Tracer.create(this.getClass().getName(), "doSettle");
        Throwable spanError = null;

		try {
		    try {
		        for (Entry<String, List<DynamicObject>> entityAndSettleBills : groupBySrcBillEntity.entrySet()) {
		            // Reset per group so that, if this group throws, the finally block saves its
		            // records with the failure details.
		            recordSaved = false;
		            String entityKey = entityAndSettleBills.getKey();
		            VMISettleModelInfo vmiSettleModelInfo = schemes.get(entityKey);
		            List<DynamicObject> transferBills = entityAndSettleBills.getValue();
		            Map<Long, Long> transferEntryIdAndBillIdMap = this.getSettleTransferEntryIdAndBillIdMap(transferBills.toArray(new DynamicObject[0]));
		            // Builds one record per transfer bill in this group; the actions fill it and
		            // the save after the group persists it.
		            settleRecordInfoMap = VMISettleRecordHelper.buildTransferBillInfo4Record(transferBills, settleParam);
		            // Each group's result is merged in, so one group's failure does not erase the
		            // success ids of earlier groups.
		            this.result.merge(this.settleOneSrcEntity(transferBills, transferEntryIdAndBillIdMap, vmiSettleModelInfo, settleParam, settleRecordInfoMap));
		            VMISettleRecordHelper.saveVMIRecord(settleRecordInfoMap, false);
		            recordSaved = true;
		        }

		        VMISettleResult settleResult = this.result;
		        return settleResult;
		    } catch (Exception e) {
		        // The message carries both the exception text and its stack trace, and is written
		        // to the records, the log and the result.
		        String exceptionMsg = e.getMessage() + Arrays.toString(e.getStackTrace());
		        String errorMsg = String.format(ResManager.loadKDString("结算失败：%1$s。", "VMISettleService_14", "scmc-pm-vmi"), exceptionMsg);
		        log.error(errorMsg);
		        // Marks the failure against the bill ids of the whole parameter, not only the
		        // group that threw.
		        VMISettleRecordHelper.addExceptionMsg(settleRecordInfoMap, settleParam.getTransferEntryIdAndBillIdMap().values(), errorMsg, VMISettleResultEnum.SETTLEFAIL);
		        this.settleLogInfo.addSettleLogTag(errorMsg);
		        this.result.setSuccess(false);
		        this.result.setMessage(errorMsg);
		        VMISettleResult failResult = this.result;
		        return failResult;
		    } finally {
		        try {
		            // True only when an exception left the current group's records unsaved; they
		            // are saved here after the catch added the error text.
		            if (recordSaved != null && !recordSaved) {
		                VMISettleRecordHelper.saveVMIRecord(settleRecordInfoMap, false);
		            }

		            // The log result is taken from the merged result, so one failed bill marks the
		            // whole log as failed.
		            boolean success = this.result.isSuccess();
		            if (success) {
		                this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
		            } else {
		                this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
		            }

		            // Adds the bill-number-to-message map of the failed bills to the log.
		            this.settleLogInfo.addSettleLogTag(this.result.getSettleFailBillNoAndMsgs().toString());
		            VMISettleLogHelper.addStepBegin(this.settleLogInfo, ResManager.loadKDString("结算完成", "VMISettleService_17", "scmc-pm-vmi"), TimeServiceHelper.now());
		        } catch (Exception saveException) {
		            log.error("VMI结算保存结算记录时出错。", saveException);
		            String exceptionMsg = saveException.getMessage() + Arrays.toString(saveException.getStackTrace());
		            String errorMsg = String.format(ResManager.loadKDString("结算失败：%1$s。", "VMISettleService_14", "scmc-pm-vmi"), exceptionMsg);
		            this.settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
		            this.settleLogInfo.addSettleLogTag(errorMsg);
		        } finally {
		            // The log is saved on every path out of doSettle, including after a save
		            // error.
		            VMISettleLogHelper.save(Collections.singletonList(this.settleLogInfo));
		        }

		    }
		} catch (Throwable e) {
		    // Remembers the error so a later span close failure is attached as suppressed instead
		    // of hiding it.
		    spanError = e;
		    throw e;
		} finally {
		    if (thisSpan != null) {
		        if (spanError != null) {
		            try {
		                thisSpan.close();
		            } catch (Throwable closeException) {
		                spanError.addSuppressed(closeException);
		            }
		        } else {
		            thisSpan.close();
		        }
		    }

		}

	}

	/**
	 * 去除物权转移单中不在待结算明细内的分录行
	 *
	 * @param settleBills 物权转移单
	 * @param transferEntryIdAndBillIdMap 物权转移明细id与其所在物权转移单id
	 * @return 只保留待结算分录行后的物权转移单列表
	 */
	protected DynamicObject[] filterNeedSettleTransferBills(DynamicObject[] settleBills, Map<Long, Long> transferEntryIdAndBillIdMap){
		// Mutates the given bills in place and returns the same array; entries are scanned
		// backwards so removal by index does not skip the next entry.
		for (DynamicObject bill : settleBills) {
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			for (int i = billEntrys.size() - 1; i >= 0; i--) {
				DynamicObject entry = billEntrys.get(i);
				Long entryPkValue = (Long) entry.getPkValue();
				if (!transferEntryIdAndBillIdMap.containsKey(entryPkValue)) {
					billEntrys.remove(i);
				}
			}
		}
		return settleBills;
	}

	/**
	 * 结算一单源实体的物权转移单
	 * 
	 * @param transferBills
	 *            物权转移单
	 * @param transferEntryIdAndBillIdMap
	 *            物权转移明细id与其所在物权转移单id
	 * @param vmiSettleModelInfo
	 *            结算模型
	 * @param settleParam
	 *            结算参数
	 * @return VMISettleResult 结算结果
	 * @throws Exception
	 *             结算时抛出的异常
	 */
	private VMISettleResult settleOneSrcEntity(List<DynamicObject> transferBills,
			Map<Long, Long> transferEntryIdAndBillIdMap, VMISettleModelInfo vmiSettleModelInfo,
			VMISettleParam settleParam, Map<Long, VMISettleRecordInfo> settleRecordInfoMap)throws Exception {
		// A fresh context is built per source-entity group, holding that group's bills, entry map
		// and model.
		VMISettleContext context = this.buildVMISettleContext(transferBills, transferEntryIdAndBillIdMap, settleParam,
				vmiSettleModelInfo);
		List<AbstractVMISettleAction> settleActions = this.getSettleActions(context, settleRecordInfoMap,settleLogInfo);
		// Each action gets the same context, record map and log before running, so later actions
		// see what earlier ones stored; the order of getSettleActions is the execution order.
		for (AbstractVMISettleAction action : settleActions) {
			action.setSettleContext(context);
			action.setSettleRecordInfoMap(settleRecordInfoMap);
			action.setSettleLogInfo(settleLogInfo);
			action.doAction();
		}
		context = null;
		// The result is derived from the record map the actions updated, not from the context.
		return buildSettleResult(settleRecordInfoMap);
	}
	/**
	 * 构建结算结果
	 * 
	 * @param settleRecordInfoMap 物权转移单id 与 结算记录信息
	 */
	private VMISettleResult buildSettleResult(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
		// A local result per group, merged into the field by the caller; it shadows the field
		// here.
		VMISettleResult result=new VMISettleResult();
		List<Long> settleFailId=new ArrayList<>(10);
		List<Long> successId=new ArrayList<>(10);
		List<Object> recordIds=new ArrayList<>(10);
		Map<Long, String> failIdAndErrorMsg=new HashMap<>(10);
		Map<String, String> failBillNoAndErrorMsg=new HashMap<>(10);
		boolean success=true;
		Set<Entry<Long, VMISettleRecordInfo>> entrySet = settleRecordInfoMap.entrySet();
		for (Entry<Long, VMISettleRecordInfo> entry : entrySet) {
			Long billId = entry.getKey();
			VMISettleRecordInfo recordInfo = entry.getValue();
			// A bill counts as failed when its record is not marked successful; one failed bill
			// sets success to false for this group.
			if(!recordInfo.isSettleSuccess()) {
				Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
				if(!CommonUtils.isNull(entryInfos)) {
					// Uses the first entry the record's entry map yields to get a source bill
					// number, so the message is keyed by that one number even if the bill has
					// several source bills.
					Entry<Long, VMISettleRecordEntryInfo> next = entryInfos.entrySet().iterator().next();
					VMISettleRecordEntryInfo row = next.getValue();
					if(row!=null) {
						failBillNoAndErrorMsg.put(row.getSrcBillNumber(), recordInfo.getSettledetails());
					}
				}
				success=false;
				settleFailId.add(billId);
				failIdAndErrorMsg.put(billId,recordInfo.getSettledetails());
			}else {
				// Only successful bills contribute a record id to the success list.
				recordIds.add(recordInfo.getId());
				successId.add(billId);
			}
		}
		
		result.setSuccess(success);
		result.setFailIds(settleFailId);
		result.setSuccessIds(successId);
		result.setSettleSuccessRecordIds(recordIds);
		result.setSettleFailMsgs(failIdAndErrorMsg);
		result.setSettleFailBillNoAndMsgs(failBillNoAndErrorMsg);
		return result;
	}

	/**
	 * 从物权转移单中获取结算模型信息，以源单实体为key
	 * 
	 * @param settleBills
	 *            物权转移单
	 * @return Map<String, VMISettleModelInfo> 源单实体 -> 结算模型
	 */
	protected  Map<String, VMISettleModelInfo> getSettleModelFromSettleBills(DynamicObject[] settleBills) {
		Map<String, VMISettleModelInfo> vmiSettleModelInfos = new HashMap<>(10);
		// 源单实体
		Set<String> srcEntitys = new HashSet<>();
		// Bills without a source entity are skipped here; groupBySrcEntity puts them under a null
		// key, which checkSettleModel rejects.
		for (DynamicObject bill : settleBills) {
			DynamicObject srcEntityDymObj = bill.getDynamicObject("srcbillform");
			if (srcEntityDymObj == null) {
				continue;
			}
			String srcEntityDymObjPkValue = (String) srcEntityDymObj.getPkValue();
			srcEntitys.add(srcEntityDymObjPkValue);
		}
		List<String> list = new ArrayList<>(srcEntitys);
		// Queries models for the distinct source entities; an empty result returns an empty map,
		// which checkSettleModel reports as missing configuration.
		Map<Object, DynamicObject> settleModelDym = VMISettleModelHelper.querySettleModel(list);
		if (settleModelDym == null || settleModelDym.isEmpty()) {
			return vmiSettleModelInfos;
		}
		List<DynamicObject> settleModelList = new ArrayList<>(settleModelDym.values());
		// The extension point may replace the model list before it is converted into the
		// entity-keyed map.
		settleModelList = this.getExtPluginSettleModel(settleBills,settleModelList);

		if (settleModelDym == null || settleModelDym.isEmpty()) {
			return vmiSettleModelInfos;
		}
		vmiSettleModelInfos = VMISettleModelHelper.convertModelInfo(settleModelList);
		return vmiSettleModelInfos;
	}

	/**
	 * 调用动态扩展点，获取动态调整后的结算模型
	 * @param settleBills 结算单据
	 * @param settleModelList 原结算模型
	 * @return List<DynamicObject> 动态调整后的结算模型
	 */
	private List<DynamicObject> getExtPluginSettleModel(DynamicObject[] settleBills,
			List<DynamicObject> settleModelList) {
		try{
		//调用扩展点，获取扩展业务插件的值
		PluginProxy<IVMISettleCasePlugin> pluginProxy = PluginProxy.create(null, IVMISettleCasePlugin.class, "SCMC_PM_VMISETTLE_ADJUSTSETTLEMODEL", null);
		// A separate effectively final copy is needed because the anonymous class cannot capture
		// settleModelList, which is reassigned below.
		List<DynamicObject> finalSettleModelList = settleModelList;
		List<List<DynamicObject>> modelList = pluginProxy.callReplace(new PluginCall<IVMISettleCasePlugin, List<DynamicObject>>() {
			@Override
			public List<DynamicObject> call(IVMISettleCasePlugin ivmiSettleCasePlugin) {
				 return ivmiSettleCasePlugin.adjustSettleModel(settleBills, finalSettleModelList);
			}
		});
		// Only the first returned list is used, and only when non-empty; a null or empty answer
		// keeps the original models.
		if(modelList!=null && !modelList.isEmpty()){
			List<DynamicObject> models = modelList.get(0);
			if(models!=null && !models.isEmpty()){
				settleModelList = models;
			}
		}
		}catch (Exception e){
			// Plugin errors are logged and swallowed, so settlement goes on with the unadjusted
			// models.
			log.error("调用扩展点出错。",e);
		}
		return settleModelList;
	}

	/**
	 * 按源单实体组合物权转移单
	 * 
	 * @param settleBills
	 *            物权转移单
	 * @return Map<String, List<DynamicObject>> 源单实体 -> 物权转移单
	 */
	private Map<String, List<DynamicObject>> groupBySrcEntity(DynamicObject[] settleBills) {
		Map<String, List<DynamicObject>> map = new HashMap<>(10);
		for (DynamicObject bill : settleBills) {
			// A missing source entity yields a null key, which HashMap accepts; for bills with
			// entities X, X, null the map is {X:[b1,b2], null:[b3]}.
			DynamicObject srcBillEntityDym = (DynamicObject)bill.get("srcbillform");
			String srcBillEntity = srcBillEntityDym == null ? null : (String) srcBillEntityDym.getPkValue();
			List<DynamicObject> oneSrcEntitySettleBills = map.get(srcBillEntity);
			if (oneSrcEntitySettleBills == null) {
				oneSrcEntitySettleBills = new ArrayList<>(10);
			}
			oneSrcEntitySettleBills.add(bill);
			map.put(srcBillEntity, oneSrcEntitySettleBills);
		}
		return map;
	}

	/**
	 * 获取待结算物权转移明细 id 与其所在对应的物权转移单id
	 * 
	 * @param settleBills
	 *            待结算的物权转移单据
	 * @return Map<Long, Long> id->pkid 待结算的物权转移明细id与其单据id的map
	 */
	protected Map<Long, Long> getSettleTransferEntryIdAndBillIdMap(DynamicObject[] settleBills) {
		// Built from the entries currently on the bills, so it reflects any trimming done before
		// the call.
		Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();
		for (DynamicObject bill : settleBills) {
			Long billId = (Long) bill.getPkValue();
			DynamicObjectCollection billentry = (DynamicObjectCollection) bill.get("billentry");
			if (billentry != null && billentry.size() > 0) {
				for (int i = 0; i < billentry.size(); i++) {
					Long billEntryId = (Long) billentry.get(i).getPkValue();
					transferEntryIdAndBillIdMap.put(billEntryId, billId);
				}
			}
		}
		return transferEntryIdAndBillIdMap;
	}

	/**
	 * 检查结算参数
	 * 
	 * @param settleParam
	 *            用于结算的参数
	 * @return 校验失败的信息，校验通过时为null
	 */
	private String checkSettleParam(VMISettleParam settleParam) {
		// Returns a message instead of throwing, so the caller can record it in the log and
		// result.
		if (settleParam == null) {
			log.error("结算参数为空，不能进行结算");
			return ResManager.loadKDString("结算参数为空，不能进行结算", "VMISettleService_1", "scmc-pm-vmi", new Object[0]);
		}
		Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
		if (CommonUtils.isNull(transferEntryIdAndBillIdMap)) {
			log.error("待结算数据为空。");
			return ResManager.loadKDString("待结算数据为空。", "VMISettleService_2","scmc-pm-vmi", new Object[0]);
		}
		return null;
	}

	/**
	 * 获取物权转移单据查询字段
	 */
	protected String getSelectField() {
		// Includes isintertransaction and srcbillform, which drive the split and grouping; an
		// overriding subclass must keep fields the actions and helpers read.
		return "org,purorg,billno,biztime,isintertransaction,srcbillform,billentry.material,billentry.unit,billentry.qty,billentry.baseunit,billentry.baseqty,"
				+ "billentry.supplier,billentry.auxunit,billentry.auxqty,billentry.entrysettleorg,billentry.entryreqorg,billentry.joinqty,"
				// 累计结算数量，累计结算基本数量，累计结算辅数量，结算组织，请购组织
				+ "billentry.joinbaseqty,billentry.joinauxqty,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid,billentry.price,billentry.seq,billentry.istax,"
				+ "billentry.taxrateid,billentry.taxrate,billentry.amountandtax,billentry.priceandtax,billentry.srcbillnumber,billentry.srcbillid";
	}

	/**
	 * 获取结算相关的action列表
	 * 
	 * @param context
	 *            结算上下文context
	 * @param settleRecordInfoMap
	 *            物权转移单id 与 结算记录信息
	 * @param logInfo
	 *            结算日志
	 * @return List<AbstractVMISettleAction> 结算action的list列表
	 */
	protected List<AbstractVMISettleAction> getSettleActions(VMISettleContext context,
			Map<Long, VMISettleRecordInfo> settleRecordInfoMap, VMISettleLogInfo logInfo) {
		// Fixed execution order: FilterSourceBillAction, GetCurrentSettleQtyAction,
		// GenereateSettleBillAction, AddVirtualBillInfoAction, SaveSettleRecordAction,
		// WriteBackExcutedStatusAction, DoVirtualBillSubmitOperationAction,
		// DoVirtualBillAuditOperationAction, UpdateSettleRecordAction,
		// WriteBackExcutedQtyAndStatusAction; reordering changes what state each action finds in
		// the context.
		ArrayList<AbstractVMISettleAction> actions = new ArrayList<>();
		actions.add(new FilterSourceBillAction(context, settleRecordInfoMap));
		actions.add(new GetCurrentSettleQtyAction(context, settleRecordInfoMap));
		actions.add(new GenereateSettleBillAction(context, settleRecordInfoMap));
		actions.add(new AddVirtualBillInfoAction(context, settleRecordInfoMap));
		actions.add(new SaveSettleRecordAction(context, settleRecordInfoMap));
		actions.add(new WriteBackExcutedStatusAction(context, settleRecordInfoMap));
		actions.add(new DoVirtualBillSubmitOperationAction(context, settleRecordInfoMap));
		actions.add(new DoVirtualBillAuditOperationAction(context, settleRecordInfoMap));
		actions.add(new UpdateSettleRecordAction(context, settleRecordInfoMap));
		actions.add(new WriteBackExcutedQtyAndStatusAction(context, settleRecordInfoMap));
		return actions;
	}

	/**
	 * 结算前的动作
	 * 
	 * @param settleBills
	 *            待结算的物权转移单
	 * @param settleParam
	 *            结算参数
	 * @return DynamicObject[] 处理后的物权转移单
	 */
	protected abstract DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam);

	/**
	 * 结算后的动作
	 * 
	 * @param settleResult
	 *            结算结果
	 */
	protected abstract void afterDoSettleAction(VMISettleResult settleResult);
	/**
	 * 校验物权转移单上的“源单实体”都能在结算模型中找到，
	 * 	找不到时的报错提示： “XXX”未找到匹配的结算模型。
	 * 
	 * @param groupBySrcBillEntity 按源单分组的状态列表
	 * @param schemes 结算模型map
	 * @return 校验结果 null表示校验通过
	 */
	private String checkSettleModel(Map<String, List<DynamicObject>> groupBySrcBillEntity, Map<String, VMISettleModelInfo> schemes){
		// No models at all gets a configuration message before any per-entity check.
		if(schemes == null || schemes.isEmpty()){
			return ResManager.loadKDString("请配置VMI结算模型后再进行结算。","VMISettleService_9","scmc-pm-vmi");
		}
		List<String> modelEntityList = new ArrayList<>(schemes.keySet());
		List<String> srcEntityList = new ArrayList<>(groupBySrcBillEntity.keySet());
		// Any bill without a source entity fails the whole run.
		if(srcEntityList.contains(null)){
			return ResManager.loadKDString("物权转移单源单实体为空，无法进行结算，请调整后再试。","VMISettleService_10","scmc-pm-vmi");
		}
		// Leaves the entities with no model; for groups [A,B] and models [A], the message is
		// formatted with the list text [B].
		srcEntityList.removeAll(modelEntityList);
		if(srcEntityList.size() > 0){
			return String.format(ResManager.loadKDString("“%1$s”未找到匹配的结算模型。","VMISettleService_11","scmc-pm-vmi"),srcEntityList);
		}
		return null;
	}

	/**
	 * 构建结算上下文context
	 * 
	 * @param bills
	 *            待结算的物权转移单，已根据实体分组后的值
	 * @param transferEntryIdAndBillIdMap
	 *            物权转移明细id 与 物权转移单id
	 * @param param
	 *            结算参数
	 * @param vmiSettleModelInfo
	 *            结算模型信息
	 * @return
	 */
	protected VMISettleContext buildVMISettleContext(List<DynamicObject> bills,
			Map<Long, Long> transferEntryIdAndBillIdMap, VMISettleParam param,
			VMISettleModelInfo vmiSettleModelInfo) {
		// The model must be non-null; checkSettleModel guarantees that every group key has a model
		// before this is reached.
		VMISettleContext context = new VMISettleContext();
		context.setTransferBill(bills);
		context.setSettleType(param.getSettleType());
		context.setTransferEntryIdAndBillIdMap(transferEntryIdAndBillIdMap);
		context.setSettleModelInfo(vmiSettleModelInfo);
		context.setParamMap(param.getParam());
		// The inventory and purchase-in entity keys come from the model, so each group can target
		// different downstream bill types.
		context.setInvInEntity(vmiSettleModelInfo.getVMISettleSrcBillEntity());
		context.setPurInEntity(vmiSettleModelInfo.getPurInBillEntity());
		return context;
	}
	/**
	 * 结算前删除虚单草稿数据 在步骤：结算前删除废单（虚单为暂存且未在结算记录中记录）中记录结算结果。
	 * 
	 * @param settleParam
	 *            结算参数
	 */
	protected void deleteFailBill(VMISettleParam settleParam) {
		// Uses settleLogInfo, which exists only after doSimpleSettle has built it, as happens
		// before beforeDoSettleAction runs.
		Map<Long, Long> transferEntryIdAndBillIdMap = settleParam.getTransferEntryIdAndBillIdMap();
		VMISettleLogHelper.addStepBegin(settleLogInfo,
				ResManager.loadKDString("结算前删除废单（虚单为暂存且未在结算记录中记录）", "VMISettleService_18", "scmc-pm-vmi", new Object[0]),
				TimeServiceHelper.now());
		log.info("结算前删除废单 开始");
		try {

			// 查询botp下游虚单
			log.info("结算前删除废单 查询BOTP下游虚单。");
			// Downstream bills are found through the BOTP link tracker starting from the requested
			// transfer entries.
			Map<String, Set<Long>> botpBill = this.queryTargetBillByBotp(transferEntryIdAndBillIdMap);

			if (CommonUtils.isNull(botpBill)) {
				log.info("下游虚单内容为空。");
				// Returns early when no downstream bills exist, before the end-step entries below
				// are written.
				return;
			}
			log.info("结算前删除废单 查询BOTP下游虚单结果 " + SerializationUtils.toJsonString(botpBill));
			// 查询结算记录已有下游虚单
			Map<String, Set<Long>> recordVirBillIds = this.queryVMIRecord(transferEntryIdAndBillIdMap);
			// 获取botp和结算记录中下游不同的虚单
			Map<String, Set<Long>> hasNoRecordTarBill = this.getHasNoRecordTarBill(botpBill, recordVirBillIds);
			// Drops references to the two source maps once the difference has been computed.
			botpBill = null;
			recordVirBillIds = null;
			log.info("结算前删除废单 开始删除废单。" + SerializationUtils.toJsonString(hasNoRecordTarBill));

			this.excuteDelete(hasNoRecordTarBill);
			VMISettleLogHelper.addStepEnd(settleLogInfo, TimeServiceHelper.now());
		} catch (Exception e) {
			log.error("VMI结算删除废弃虚单时出错。", e);
		}
		log.info("结算前删除废单 结束");
		VMISettleLogHelper.addStepEnd(settleLogInfo, new Date());
	}

	/** 删除废单 **/
	private void excuteDelete(Map<String, Set<Long>> hasNoRecordTarBill) {
		// Keys are entity numbers and values are candidate bill ids of that entity.
		for (Entry<String, Set<Long>> entry : hasNoRecordTarBill.entrySet()) {
			String key = entry.getKey();
			Set<Long> billIds = entry.getValue();
			if (StringUtils.isNotBlank(key) && billIds != null && !billIds.isEmpty()) {
				// 查询单据状态为暂存的id
				QFilter idFilter = new QFilter("id", "in", billIds);
				// Only bills whose billstatus is A, the draft state per the code's own comment,
				// are deleted; bills in other states are left alone.
				QFilter billStatusFilter = new QFilter("billstatus", "=", "A");
				DynamicObjectCollection idCol = QueryServiceHelper.query(key, "id",
						new QFilter[] { idFilter, billStatusFilter }, null);
				List<Long> saveBillIds = new ArrayList<>(10);
				idCol.forEach(id -> saveBillIds.add(id.getLong("id")));
				if (!saveBillIds.isEmpty()) {
					// Deletes through the bill delete operation by id, one call per entity.
					OperateHelper.invokeBillOp("delete", key, saveBillIds.toArray());
				}
			}

		}

	}

	/** 获取botp和结算记录中下游不同的虚单 */
	private Map<String, Set<Long>> getHasNoRecordTarBill(Map<String, Set<Long>> botpBill,
			Map<String, Set<Long>> recordVirBillIds) {
		Map<String, Set<Long>> hasNoRecordTarBill = new HashMap<>(10);
		if (recordVirBillIds == null || recordVirBillIds.isEmpty()) {
			// With no record data, the BOTP map itself is returned, so every BOTP target becomes a
			// deletion candidate.
			return botpBill;
		} else {
			for (Entry<String, Set<Long>> entry : botpBill.entrySet()) {
				String entityNo = entry.getKey();
				Set<Long> botpTarBills = entry.getValue();
				Set<Long> recordBills = recordVirBillIds.get(entityNo);
				if (recordBills == null || recordBills.isEmpty()) {
					hasNoRecordTarBill.put(entityNo, botpTarBills);
				} else {
					// Removes recorded ids from the BOTP set in place; for BOTP {X:[1,2,3]} and
					// records {X:[2]} the result is {X:[1,3]}, and records {X:[1,2,3]} leave X
					// out.
					botpTarBills.removeAll(recordBills);
					if (botpTarBills.isEmpty()) {
						continue;
					} else {
						hasNoRecordTarBill.put(entityNo, botpTarBills);
						continue;
					}

				}
			}
		}
		return hasNoRecordTarBill;
	}

	/**
	 * 查询botp下游虚单的信息
	 * 
	 * @param transferEntryIdAndBillIdMap
	 *            行id单id map
	 */
	private Map<String, Set<Long>> queryTargetBillByBotp(Map<Long, Long> transferEntryIdAndBillIdMap) {
		// 查询botp下游虚单
		Map<String, Set<Long>> botp = new HashMap<>(10);
		// Looks up target rows of pm_transferbill billentry, passing bill ids from the map values
		// and entry ids from its keys.
		List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds("pm_transferbill", "billentry",
				transferEntryIdAndBillIdMap.values().toArray(new Long[] {}),
				transferEntryIdAndBillIdMap.keySet().toArray(new Long[] {}), OperateHelper.getBFTrackerOperateOption());
		if (bfRows == null || bfRows.isEmpty()) {
			return botp;
		}
		// Caches table id to entity key so each table definition is loaded once per call.
		Map<Long, String> tableIdAndEntityNoMap = new HashMap<>(10);
		for (BFRow row : bfRows) {
			BFRowId id = row.getId();
			Long tbillId = id.getBillId();
			Long tTableId = id.getMainTableId();
			String targetEntityNo = tableIdAndEntityNoMap.get(tTableId);
			if (targetEntityNo == null) {
				TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tTableId);
				targetEntityNo = tableDefine.getEntityKey();
				tableIdAndEntityNoMap.put(tTableId, targetEntityNo);
			}
			// Groups target bill ids by entity key; a set drops duplicates when one bill is linked
			// from several entries.
			Set<Long> tBillIds = (botp.get(targetEntityNo) == null)?(new HashSet<Long>(10)):botp.get(targetEntityNo);
			tBillIds.add(tbillId);
			botp.put(targetEntityNo, tBillIds);
		}
		
		return botp;
	}

	/**
	 * 查询结算记录虚单信息
	 * 
	 * @param transferEntryIdAndBillIdMap
	 *            行id单id map
	 */
	private Map<String, Set<Long>> queryVMIRecord(Map<Long, Long> transferEntryIdAndBillIdMap) {
		// Matches record entries whose source entry is one of the requested transfer entries.
		QFilter srcEntryIdFilter = new QFilter("billentry.srcbillentryid", "in",
				transferEntryIdAndBillIdMap.keySet());// 源单行id
		// Both the purchase-in id and the inventory bill id must be non-zero, so rows missing
		// either downstream bill are ignored.
		QFilter purInIdFilter = new QFilter("billentry.purinbillid", "!=", 0L);// 非0
		QFilter invIdFilter = new QFilter("billentry.invbillid", "!=", 0L);// 非0

		Map<String, Set<Long>> entityNoAndTargetBillIds = new HashMap<>(10);
		// 查询分录
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_vmisettlerecord",
				"billentry.purinbillentity as purinbillentity,"
				+ "billentry.purinbillid as purinbillid,"
				+"billentry.invbillentity as invbillentity ,"
				+ "billentry.invbillid as invbillid,"
				+ "billentry.srcbillentryid as srcbillentryid",
				new QFilter[] { srcEntryIdFilter, purInIdFilter, invIdFilter }, null);) {
			for (Row row : dataSet) {
				String purinbillentity = row.getString("purinbillentity");
				String invbillentity = row.getString("invbillentity");
				Long purinbillid = row.getLong("purinbillid");
				Long invbillid = row.getLong("invbillid");
				// Each row contributes its inventory bill id under the inventory entity and its
				// purchase-in id under the purchase-in entity.
				Set<Long> invBills = entityNoAndTargetBillIds.get(invbillentity)==null?new HashSet<Long>(10):entityNoAndTargetBillIds.get(invbillentity);
				Set<Long> purInBills = entityNoAndTargetBillIds.get(purinbillentity)==null?new HashSet<Long>(10):entityNoAndTargetBillIds.get(purinbillentity);

				invBills.add(invbillid);
				purInBills.add(purinbillid);

				entityNoAndTargetBillIds.put(purinbillentity, purInBills);
				entityNoAndTargetBillIds.put(invbillentity, invBills);
			}
		}
		return entityNoAndTargetBillIds;
	}

	/**
	 * Returns the accumulated result of this instance, including merges from both settle paths.
	 */
	public VMISettleResult getResult() {
		return result;
	}

}
