/*
 * Validates purchase orders that come from outsourced manufacturing orders or purchase
 * applications, and fills transfer warehouses after audit. On save or submit, the validator traces
 * each source entry down to the applications and purchase orders already made from it. It rejects
 * a bill when a linked application exists or when suppliers conflict. On audit or unaudit, it
 * reports bills whose manufacturing-order entries are returned by the status query in
 * OutPurHelper. After an audit commits, om_mftstock rows that are marked as transfers but have no
 * warehouse get their warehouse and location from a matching om_warehouseset record.
 */
package kd.scmc.pm.opplugin.order;

import java.util.ArrayList;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.business.helper.OutPurHelper;
import kd.scmc.pm.common.om.botp.BotpTrackerHelper;

public class PurOrder4MftOrderOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		fieldKeys.add("biztype");
		fieldKeys.add("billentry");
		fieldKeys.add("billentry.seq");
		fieldKeys.add("srcbillentity");
		fieldKeys.add("srcbillentryid");
		fieldKeys.add("srcbillnumber");
		fieldKeys.add("srcbillentryseq");
		fieldKeys.add("mftorderid");
		fieldKeys.add("mftorderentryid");

		// The source bill id is passed alongside the entry ids to BotpTrackerHelper.trackDown in
		// the validator.
		fieldKeys.add("srcbillid");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// One validator serves every operation of this plugin and picks its checks by operation
		// key.
		e.addValidator(new PurOrder4MftOrderOp.OutPurOrderValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		String key = e.getOperationKey();
		if (!StringUtils.equals("audit", key)) {
			return;
		} else {// 审核后，为调拨且未指定仓库的备料分录补充调入仓库和仓位
			DynamicObject[] dataEntities = e.getDataEntities();
			// The set merges duplicate source entries shared by several bills or rows.
			Set<Long> orderEntryIds = new HashSet<>(16);
			for (DynamicObject data : dataEntities) {
				DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("billentry");
				for (DynamicObject row : dynamicObjectCollection) {
					String srcBillEntity = row.getString("srcbillentity");
					// Only rows generated from om_mftorder take part; rows from any other source
					// are skipped.
					if (!StringUtils.equals("om_mftorder", srcBillEntity)) {// 是否根据工单生成的采购订单
						continue;
					}
					Long srcBillEntryId = row.getLong("srcbillentryid");
					orderEntryIds.add(srcBillEntryId);
				}
			}
			QFilter stockQf = new QFilter("orderentryid", "in", orderEntryIds);
			// Loads the om_mftstock records of the collected manufacturing-order entries, with
			// their org, the order entry and each stock row's transfer flag, supply org, warehouse
			// and location.
			DynamicObject[] dynmicObjs = BusinessDataServiceHelper.load("om_mftstock",
					"org,orderentryid,stockentry.isstockallot,stockentry.supplyorgid,stockentry.warehouseid,stockentry.location",
					new QFilter[] { stockQf });
			for (DynamicObject dynmicObj : dynmicObjs) {
				DynamicObject org = dynmicObj.getDynamicObject("org");
				// 获取供应商
				DynamicObject supplier = dynmicObj.getDynamicObject("orderentryid").getDynamicObject("supplier");
				DynamicObjectCollection colls = dynmicObj.getDynamicObjectCollection("stockentry");
				// 获取调拨仓库
				for (DynamicObject coll : colls) {
					// Only transfer rows with no warehouse are filled; a warehouse already set is
					// never overwritten.
					if (coll.getBoolean("isstockallot") && null == coll.getDynamicObject("warehouseid")) {// 调拨且不指定仓库
						// The lookup must match the stock org, the row's supply org as receiving
						// org, an enabled record and, below, the order entry's supplier.
						QFilter qf = new QFilter("orgfield", "=", org.getPkValue());
						qf.and(new QFilter("inorg", "=", coll.getDynamicObject("supplyorgid").getPkValue()));
						qf.and(new QFilter("enable", "=", "1"));
						// Without a supplier on the order entry no lookup is done and the row
						// stays empty.
						if (null != supplier) {
							qf.and(new QFilter("supplier", "=", supplier.getPkValue()));
							setWareHouse(coll, qf);
						}
					}
				}
			}
			// Saves every loaded record, whether or not any row was filled.
			SaveServiceHelper.save(dynmicObjs);
		}

	}

	/**
	 * Copies the receiving warehouse and location from the matching om_warehouseset records into
	 * the row. If none match, the row is unchanged; if several match, the last one iterated wins.
	 */
	private void setWareHouse(DynamicObject coll, QFilter qf) {
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("om_warehouseset",
				new QFilter[] { qf });
		for (DynamicObject obj : datas.values()) {
			// 调入仓库
			coll.set("warehouseid", obj.getDynamicObject("inwarehouse"));
			// 调入仓位
			coll.set("location", obj.getDynamicObject("inlocation"));
		}
	}

	private static class OutPurOrderValidator extends AbstractValidator {

		@Override
		public void validate() {
			String operateKey = getOperateKey();
			if ("save".equals(operateKey)
					|| "submit".equals(operateKey)) {
				validatePushed();
			} else if ("audit".equals(operateKey)
					|| "unaudit".equals(operateKey)) {
				validateMftOrderStatus(operateKey);
			}
		}

		/**
		 * Indexes the bills' rows by source entry, traces those entries downstream, then checks
		 * the applications and purchase orders found against the index. Keys join entity and entry
		 * id, e.g. "om_mftorder_123"; a later row with the same source entry replaces an earlier
		 * one in the map.
		 */
		private void validatePushed() {
			Map<String, OutPurOrderValidatorData> srcBillEntryIdMap = new HashMap<>(16);
			List<Long> mftBillIdList = new ArrayList<>(16);
			List<Long> mftEntryIdList = new ArrayList<>(16);
			List<Long> applyBillIdList = new ArrayList<>(16);
			List<Long> applyEntryIdList = new ArrayList<>(16);

			for (ExtendedDataEntity extend : this.dataEntities) {
				DynamicObject entity = extend.getDataEntity();
				if (!ignore(entity)) {
					DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("billentry");
					if (dynamicObjectCollection == null) {
						continue;
					}
					for (DynamicObject row : dynamicObjectCollection) {
						String srcBillEntity = row.getString("srcbillentity");
						long srcBillEntryId = row.getLong("srcbillentryid");
						// Rows with no source entry have nothing to trace.
						if (0 == srcBillEntryId) {
							continue;
						}
						long srcBillId = row.getLong("srcbillid");

						// Only the two source types tracked downstream are indexed; rows from any
						// other source are ignored.
						if ("pm_purapplybill".equals(srcBillEntity)) {
							srcBillEntryIdMap.put(srcBillEntity + '_' + srcBillEntryId,
									new OutPurOrderValidatorData(extend, row.getPkValue(), row.getLong("seq"),
											srcBillEntity, row.getString("srcbillnumber"),
											row.getLong("srcbillentryseq")));
							applyEntryIdList.add(srcBillEntryId);
							applyBillIdList.add(srcBillId);
						} else if ("om_mftorder".equals(srcBillEntity)) {
							srcBillEntryIdMap.put(srcBillEntity + '_' + srcBillEntryId,
									new OutPurOrderValidatorData(extend, row.getPkValue(), row.getLong("seq"),
											srcBillEntity, row.getString("srcbillnumber"),
											row.getLong("srcbillentryseq")));
							mftEntryIdList.add(srcBillEntryId);
							mftBillIdList.add(srcBillId);
						}
					}
				}
			}

			// 根据委外工单分录向下追踪采购申请单和采购订单
			Set<Object> applyBillIds = new HashSet<>(16);
			Set<Object> purBillIds = new HashSet<>(16);
			Map<Object, Set<Object>> mftEntryId_purBillidsMap = new HashMap<>();
			// For manufacturing-order entries, tracing runs twice over the treeentryentity entry:
			// once to applications and once to purchase orders. Each result maps a source entry to
			// the set of downstream bill ids.
			if (!mftEntryIdList.isEmpty()) {
				List<String> applyEntitys = new ArrayList<>(1);
				applyEntitys.add("pm_purapplybill");
				Long[] mftEntryIds = mftEntryIdList.toArray(new Long[0]);
				Long[] mftBillIds = mftBillIdList.toArray(new Long[0]);
				Map<Object, Set<Object>> mftEntryId_applyBillidsMap = BotpTrackerHelper.trackDown("om_mftorder",
						"treeentryentity", applyEntitys, mftBillIds, mftEntryIds);
				if (!mftEntryId_applyBillidsMap.isEmpty()) {
					mftEntryId_applyBillidsMap.values().forEach(applyBillIds::addAll);
				}

				List<String> purEntitys = new ArrayList<>(1);
				purEntitys.add("pm_purorderbill");
				mftEntryId_purBillidsMap = BotpTrackerHelper.trackDown("om_mftorder", "treeentryentity", purEntitys,
						mftBillIds, mftEntryIds);
				if (!mftEntryId_purBillidsMap.isEmpty()) {
					mftEntryId_purBillidsMap.values().forEach(purBillIds::addAll);
				}
			}

			Map<Object, Set<Object>> entryId_purBillidsMap = new HashMap<>(16);
			// Application entries are traced only to purchase orders; their bill ids join the same
			// purchase-order set.
			if (!applyEntryIdList.isEmpty()) {
				List<String> purEntitys = new ArrayList<>(1);
				purEntitys.add("pm_purorderbill");
				Long[] entryIds = applyEntryIdList.toArray(new Long[0]);
				Long[] billIds = applyBillIdList.toArray(new Long[0]);
				entryId_purBillidsMap = BotpTrackerHelper.trackDown("pm_purapplybill", "billentry", purEntitys,
						billIds, entryIds);
				if (!entryId_purBillidsMap.isEmpty()) {
					entryId_purBillidsMap.values().forEach(purBillIds::addAll);
				}
			}
			// 每个工单分录已生成的采购订单的供应商
			Map<Object, Set<Long>> mftEntryId2Suppliers = getMftEntryId2Suppliers(mftEntryId_purBillidsMap);
			// When a key appears in both maps, the suppliers derived from the application trace
			// replace those from the manufacturing-order trace.
			mftEntryId2Suppliers.putAll(getMftEntryId2Suppliers(entryId_purBillidsMap));

			if (!purBillIds.isEmpty()) {
				QFilter qFilter = new QFilter("id", "in", purBillIds);

				// Checks every purchase order found downstream of either source type against the
				// indexed rows.
				checkPushed(srcBillEntryIdMap, "pm_purorderbill", qFilter.toArray(), mftEntryId2Suppliers);
			}

			// 每个申请分录已下推的采购订单的供应商
			Map<Object, Set<Long>> applyEntryId2Suppliers = getMftEntryId2Suppliers(entryId_purBillidsMap);
			if (!applyBillIds.isEmpty()) {
				// Only applications whose entries were themselves sourced from om_mftorder are
				// checked, and any match is reported as already linked.
				QFilter qFilter = new QFilter("billentry.srcbillentity", "=", "om_mftorder").and("id", "in",
						applyBillIds);
				checkPushed(srcBillEntryIdMap, "pm_purapplybill", qFilter.toArray(), applyEntryId2Suppliers);
			}

		}

		/**
		 * Flattens all downstream bill ids, queries each purchase order's supplier in one DataSet,
		 * and groups the supplier ids by source entry. Orders with supplier 0 are dropped, and
		 * entries left with no supplier are absent from the result. Example: entry 10 with bills
		 * {A, B}, where A has supplier 7 and B has supplier 8, gives 10 -> {7, 8}.
		 */
		private Map<Object, Set<Long>> getMftEntryId2Suppliers(Map<Object, Set<Object>> mftEntryId_purBillidsMap) {
			// 每个工单下的生成的，采购订单id下的供应商
			Map<Object, Set<Long>> mftEntryId2Suppliers = new HashMap<>(mftEntryId_purBillidsMap.size());
			// 采购订单的id
			Set<Object> purBillids = new HashSet<>();
			for (Set<Object> set : mftEntryId_purBillidsMap.values()) {
				purBillids.addAll(set);
			}
			// Names the DataSet query; try-with-resources closes the DataSet even when iteration
			// fails.
			String algoKey = "kd.scmc.pm.opplugin.order.PurOrder4MftOrderOp.OutPurOrderValidator.getMftEntryId2Suppliers";
			Map<Object, Long> purBillid2supplier = new HashMap<>();
			try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "pm_purorderbill", "id,supplier.id supplier",
					new QFilter("id", "in", purBillids).toArray(), null)) {
				for (Row row : dataset) {
					if (row.getLong("supplier") != 0) {
						purBillid2supplier.put(row.get("id"), row.getLong("supplier"));
					}
				}
			}
			for (Map.Entry<Object, Set<Object>> entry : mftEntryId_purBillidsMap.entrySet()) {
				for (Object purBillid : entry.getValue()) {
					if (purBillid2supplier.get(purBillid) != null) {
						Set<Long> supplierids = mftEntryId2Suppliers.computeIfAbsent(entry.getKey(), fun -> {
							return new HashSet<>();
						});
						supplierids.add(purBillid2supplier.get(purBillid));
					}
				}
			}
			return mftEntryId2Suppliers;
		}

		/**
		 * Groups bills by the manufacturing-order entry on their rows and adds the operation's
		 * status message as an error to each bill tied to an entry the helper returns.
		 */
		private void validateMftOrderStatus(String operateKey) {
			Map<Long, List<ExtendedDataEntity>> mftOrderEntryIdMap = new HashMap<>(16);
			for (ExtendedDataEntity extend : this.dataEntities) {
				DynamicObject entity = extend.getDataEntity();
				if (!ignore(entity)) {
					DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("billentry");
					if (dynamicObjectCollection == null) {
						continue;
					}
					for (DynamicObject row : dynamicObjectCollection) {
						long mftOrderEntryId = row.getLong("mftorderentryid");
						if (0 == mftOrderEntryId) {
							continue;
						}
						List<ExtendedDataEntity> extendedDataEntityList = mftOrderEntryIdMap.get(mftOrderEntryId);
						if (extendedDataEntityList == null) {
							extendedDataEntityList = new ArrayList<>();
						}
						// A bill with several rows on the same entry is added once per row, so it
						// receives the message once per row.
						extendedDataEntityList.add(extend);
						mftOrderEntryIdMap.put(mftOrderEntryId, extendedDataEntityList);
					}
				}
			}
			if (mftOrderEntryIdMap.size() > 0) {
				DynamicObjectCollection dynamicObjectCollection = OutPurHelper
						.queryMftOrderEntry(mftOrderEntryIdMap.keySet());
				// A null result from the helper means no entry fails, so no message is added.
				if (dynamicObjectCollection == null) {
					return;
				}
				String message = OutPurHelper.getMftOrderStatusValidMessage(operateKey);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					long queryMftOrderEntryId = dynamicObject.getLong("id");
					List<ExtendedDataEntity> extendedDataEntities = mftOrderEntryIdMap.get(queryMftOrderEntryId);
					if (extendedDataEntities != null) {
						for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
							this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
						}
					}
				}
			}

		}

		/**
		 * A bill is checked only when its business type has the one specific id below and its
		 * entity is pm_purorderbill; a missing business type or any other type is skipped.
		 */
		private boolean ignore(DynamicObject entity) {
			DynamicObject bizType = entity.getDynamicObject("biztype");
			if (bizType != null && 1002795213917594624L == (long) bizType.getPkValue()) {
				return !"pm_purorderbill".equals(entity.getDataEntityType().getName());
			}
			return true;
		}

		/**
		 * Reports each queried bill whose source entry matches an indexed row. Any matching
		 * application is an error. A matching purchase order is skipped when it is the very row
		 * being validated; otherwise it fails when the entry's supplier set holds more than one
		 * supplier or a supplier other than the one compared.
		 */
		private void checkPushed(Map<String, PurOrder4MftOrderOp.OutPurOrderValidatorData> srcBillEntryIdMap,
				String entityName, QFilter[] qFilters, Map<Object, Set<Long>> mftEntryId2Suppliers) {
			DynamicObjectCollection dynamicObjects = OutPurHelper.query(entityName, qFilters);
			if (dynamicObjects == null) {
				return;
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				// 这个srcbillentryid有可能是采购申请单上游，也可能是工单下游分录
				long srcBillEntryId = dynamicObject.getLong("billentry.srcbillentryid");
				// 将查询到的结果，放到提示的，工单分录的单据上，让用户看到是哪个订单
				PurOrder4MftOrderOp.OutPurOrderValidatorData validatorData = srcBillEntryIdMap
						.get(dynamicObject.getString("billentry.srcbillentity") + '_' + srcBillEntryId);
				if (validatorData == null) {
					continue;
				}

				if ("pm_purapplybill".equals(entityName)) {
					this.addMessage(validatorData.getExtendedDataEntity(),
							ResManager.loadKDString("已关联生成采购申请单。", "PurOrder4MftOrderOp_0", "scmc-mm-om", new Object[0]),
							ErrorLevel.Error);
				} else {
					// Compares the row key from the index with the found row's id, so the bill
					// being validated does not conflict with itself.
					if (!validatorData.getEntryId().equals(dynamicObject.get("billentry.id"))) {
						Long supplierId = dynamicObject.getLong("supplier");
						// 根据工单的分录，找到自己或者下游申请分录的供应商清单
						Set<Long> supplierIds = mftEntryId2Suppliers.get(srcBillEntryId);
						// A row sourced from an application compares only the found order's
						// supplier with the entry's supplier set.
						if ("pm_purapplybill".equals(validatorData.getSrcBillEntity())) {
							if (supplierId != 0 && supplierIds != null
									&& (supplierIds.size() > 1 || (!supplierIds.isEmpty() && !supplierIds.contains(supplierId)))) {
								this.addMessage(validatorData.getExtendedDataEntity(), String.format(ResManager.loadKDString("采购订单物料明细第%1$s行，上游的采购申请单%2$s物料明细第%3$s行下推的采购订单必须是同一个订货供应商。", "PurOrder4MftOrderOp_1", "scmc-mm-om", new Object[0]), validatorData.getEntrySeq(), validatorData.getSrcBillNumber(),
										validatorData.getSrcEntrySeq()), ErrorLevel.Error);
							}
						} else {
							// A row sourced from a manufacturing order also compares the header
							// supplier of the bill being validated. Example: set {7}, found order
							// supplier 7 and current supplier 9 gives an error, because 9 is not
							// in the set.
							Long supplierId1 = validatorData.getExtendedDataEntity().getDataEntity()
									.getLong("supplier.id");
							if ((supplierId != 0 && supplierIds != null
									&& (supplierIds.size() > 1 || (!supplierIds.isEmpty() && !supplierIds.contains(supplierId))))||(supplierId1 != 0 && supplierIds != null
									&& (supplierIds.size() > 1 || (!supplierIds.isEmpty() && !supplierIds.contains(supplierId1))))) {
								this.addMessage(validatorData.getExtendedDataEntity(),
										String.format(ResManager.loadKDString("委外工单%1$s行号%2$s，只能有一个订货供应商。", "PurOrder4MftOrderOp_2", "scmc-mm-om", new Object[0]), validatorData.getSrcBillNumber(),
												validatorData.getSrcEntrySeq()),
										ErrorLevel.Error);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Holds, for one indexed row, the bill to attach messages to, the row's key and seq, and the
	 * source entity, number and seq used in message text.
	 */
	private static class OutPurOrderValidatorData {
		private final ExtendedDataEntity extendedDataEntity;
		private final Object entryId;
		private final Long entrySeq;
		private final String srcBillEntity;
		private final String srcBillNumber;
		private final Long srcEntrySeq;

		ExtendedDataEntity getExtendedDataEntity() {
			return this.extendedDataEntity;
		}

		Object getEntryId() {
			return this.entryId;
		}

		String getSrcBillEntity() {
			return this.srcBillEntity;
		}

		Long getEntrySeq() {
			return this.entrySeq;
		}

		String getSrcBillNumber() {
			return this.srcBillNumber;
		}

		Long getSrcEntrySeq() {
			return this.srcEntrySeq;
		}

		OutPurOrderValidatorData(
				ExtendedDataEntity extendedDataEntity,
				Object entryId,
				Long entrySeq,
				String srcBillEntity,
				String srcBillNumber,
				Long srcEntrySeq) {
			this.extendedDataEntity = extendedDataEntity;
			this.entryId = entryId;
			this.entrySeq = entrySeq;
			this.srcBillEntity = srcBillEntity;
			this.srcBillNumber = srcBillNumber;
			this.srcEntrySeq = srcEntrySeq;
		}

	}

}
