/*
 * Checks each selected row of a purchase-order batch change bill against the purchase-order row it
 * points at through xsbillid and xsbillentryid. validate first gathers the referenced order entry
 * ids and the bills' organisations. It then loads those order rows in one query, both as a
 * per-entry field map and as per-entry lists of delivery-plan quantities, and loads
 * per-organisation parameters for the batch-quantity check. A second pass over each bill adds
 * error or warning messages for mismatches, order status, quantity and amount limits, and delivery
 * plans. On submit it also checks minimum, maximum and packing quantities, using
 * querySourceListInfo, doQuerySourceList and validatePurBatch. allSrcBillIds is shared across
 * bills so that two bills in one submit cannot change the same order, and any exception is logged
 * and turned into one generic failure.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.business.pojo.SourceListInfo;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.FrozenStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * <p>
 * 采购订单批量变更时，原单据关联信息校验器
 * </p>
 */
public class BatXPurOrderBillSrcBillValidator extends AbstractValidator {
	private static final Log log = LogFactory.getLog(BatXPurOrderBillSrcBillValidator.class);

	/**
	 * Runs in two passes over this.dataEntities. The first only gathers ids so that purchase
	 * orders and parameters can be loaded in bulk, and the second checks each selected row against
	 * that loaded data. Problems are reported per bill through addMessage; the only thing thrown
	 * is the generic failure from the catch block.
	 */
	@Override
	public void validate() {
		try {
			// A null or empty selection means every row of each bill is considered; otherwise only
			// rows whose primary key is in the set, both here and again in the second pass.
			Set<Long> selectRows = BatXBillHelper.getSelectRows(this.getOption());
			Set<Long> allSBEntryIds = new HashSet<>();
			// Organisations of all bills, used below to load the batch-control parameters for each
			// one in a single call.
			Set<Long> orgIds = new HashSet<>(10);
			for (ExtendedDataEntity extend : this.dataEntities) {
				DynamicObject bill = extend.getDataEntity();

				DynamicObject org = bill.getDynamicObject("org");
				if (org != null) {
					orgIds.add((Long) org.getPkValue());
				}

				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
				if (entrys != null) {
					for (DynamicObject entry : entrys) {
						if ((selectRows != null) && (selectRows.size() != 0)
								&& (!selectRows.contains((Long) entry.getPkValue()))) {
							continue;
						}
						String entryChangeStatus = entry.getString("changestatus");
						// A row is collected when its change status is NORMAL or when it carries
						// both a source order id and a source entry id; a NORMAL row without a
						// source adds entry id 0, which matches no order entry.
						if (BatChangeStatusEnum.NORMAL.getValue().equals(entryChangeStatus)
								|| (entry.getLong("xsbillid") != 0L && entry.getLong("xsbillentryid") != 0L)) {
							allSBEntryIds.add(entry.getLong("xsbillentryid"));
						}
					}
				}
			}
			// With no referenced order entries there is nothing to compare, so validation ends
			// without any message.
			if (allSBEntryIds.size() == 0)
				return;
			// PurOrderData maps an order entry id to the values of its selectedFields columns;
			// PurOrderDeliverData maps the same id to its quantity plus the lists of non-zero
			// delivery-plan quantities and their received quantities.
			Map<Long, Map<String, Object>> PurOrderData = new HashMap<>(8);
			Map<Long, Map<String, Object>> PurOrderDeliverData = new HashMap<>(8);
			QFilter q = new QFilter("billentry.id", "in", allSBEntryIds);
			// The query returns one row per delivery-plan line of each referenced order entry,
			// because selectedProps reaches into billentry.purbillentry_deliver.
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", String.join(",", selectedProps), new QFilter[] { q },
					null);) {

				if (ds != null) {
					// Projecting to selectedFields, which leaves out the delivery-plan columns,
					// and applying distinct collapses those repeated rows to one per order entry;
					// a copy is read so that ds itself stays available for the delivery-plan pass
					// below.
					try (DataSet copy = ds.copy().select(selectedFields).distinct();) {
						for (Row row : copy) {
							Long entryid = row.getLong("entryid");
							Map<String, Object> data = new HashMap<>(row.size());
							for (String field : selectedFields) {
								data.put(field, row.get(field));
							}
							// If one entry still yields several distinct rows, the last one read
							// is kept.
							PurOrderData.put(entryid, data);
						}
					}

					// Second pass over the full rows: for each order entry, the planned quantities
					// and their received quantities are appended in the same order, so index j in
					// both lists refers to the same plan line.
					for (Row row : ds) {
						Long entryid = row.getLong("entryid");
						Map<String, Object> data = PurOrderDeliverData.get(entryid);
						if (data != null) {
							List<BigDecimal> planqtys = (List<BigDecimal>) data.computeIfAbsent("planqty", (k) -> new ArrayList<>());
							// Zero plan quantities are skipped for both lists together, which
							// keeps the two lists the same length.
							if (!BigDecimalUtil.isZero(row.getBigDecimal("planqty"))) {
								planqtys.add(row.getBigDecimal("planqty"));
								List<BigDecimal> planreceiveqtys = (List<BigDecimal>) data.computeIfAbsent("planreceiveqty", (k) -> new ArrayList<>());
								planreceiveqtys.add(row.getBigDecimal("planreceiveqty"));
							}
						} else {
							// An entry's map is created only at its first non-zero plan line, so
							// an entry whose plans are all zero or null never enters
							// PurOrderDeliverData and the plan check below skips it.
							BigDecimal planqty = row.getBigDecimal("planqty");
							if (planqty != null && !BigDecimalUtil.isZero(planqty)) {
								data = new HashMap<>(8);
								data.put("qty", row.getBigDecimal("qty"));
								List<BigDecimal> planqtys = (List<BigDecimal>) data.computeIfAbsent("planqty", (k) -> new ArrayList<>());
								planqtys.add(row.getBigDecimal("planqty"));
								List<BigDecimal> planreceiveqtys = (List<BigDecimal>) data.computeIfAbsent("planreceiveqty", (k) -> new ArrayList<>());
								planreceiveqtys.add(row.getBigDecimal("planreceiveqty"));
								PurOrderDeliverData.put(entryid, data);
							}
						}
					}
				}
			}

			// Loads the application parameters of all collected organisations from cache in one
			// call; the result is keyed by the organisation id as a string.
			AppParam appParam = new AppParam("/JJVO8XV9MVB", "02", null, 0L);
			Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, new ArrayList<>(orgIds));
			// valiLevelMap drives the batch-quantity check: level "A" turns it off, "B" gives
			// warnings and any other value gives errors. valiSourceMap picks where the limits come
			// from: "A" means source-list entries, anything else means the material's own fields.
			// Blank or non-string values fall back to the defaults given here.
			Map<Long, String> valiLevelMap = getParamByKey(orgIds, map, "purbatchcontrol", "A");
			Map<Long, String> valiSourceMap = getParamByKey(orgIds, map, "batchcontrolsource", "B");
			// allSrcBillIds holds source order ids already claimed by earlier bills in this run.
			// srcBillIds collects the current bill's ids and is merged in only after all its rows
			// are checked, so repeated rows of the same bill do not trip the duplicate check.
			Set<Long> allSrcBillIds = new HashSet<>(8);
			Set<Long> srcBillIds = new HashSet<>(8);
			for (ExtendedDataEntity extend : this.dataEntities) {
                DynamicObject batXBill = extend.getDataEntity();
                // Source-list data is fetched per bill before its rows are checked; it stays empty
                // unless the operation is submit and the organisation's parameters enable the
                // source-list check.
                Map<String, List<SourceListInfo>> sourceListInfoMap = querySourceListInfo(batXBill,PurOrderData,valiLevelMap,valiSourceMap,allSBEntryIds);
                DynamicObject org = batXBill.getDynamicObject("org");
				DynamicObject operatorGrp = batXBill.getDynamicObject("h_operatorgroup");
				
				// Purchase-group isolation is a per-organisation system parameter; only a Boolean
				// true enables the group comparison further down.
				Object operatorGroupIsolate = SysParamHelper.getSysParam4pm((Long) org.getPkValue(), "foperatorgroupisolate");
				String billStatus = batXBill.getString("billstatus");
				DynamicObjectCollection entrys = batXBill.getDynamicObjectCollection("entryentity");
				srcBillIds.clear();
				if (entrys != null) {
					for (int i = 0; i < entrys.size(); i++) {
						DynamicObject entry = (DynamicObject) entrys.get(i);
						if ((selectRows != null) && (selectRows.size() != 0)
								&& (!selectRows.contains((Long) entry.getPkValue()))) {
							continue;
						}
						long xsBillId = entry.getLong("xsbillid");
						long xsBillEntryId = entry.getLong("xsbillentryid");

						// Only rows linked to both a source order and a source order row are
						// checked; everything below, the delivery-plan check included, is skipped
						// for other rows.
						if ((xsBillId != 0L) && (xsBillEntryId != 0L)) {
							Map<String, Object> data = PurOrderData.get(xsBillEntryId);
                            // No entry in PurOrderData means the query found no order row with
                            // that id, which is reported as the source row having been deleted.
                            // The field checks are then skipped, but the delivery-plan check after
                            // them still runs.
                            if ((data == null) || (data.size() <= 0)) {
	                        	String errMsg = String.format(
	                        			ResManager.loadKDString("变更明细第%s行，原单行被删除，无法变更。",
	                        					"BatXPurOrderBillSrcBillValidator_18", "scmc-pm-opplugin",
	        									new Object[0]),
	        							i + 1);
	                            this.addMessage(extend, errMsg, ErrorLevel.Error);
							} else {	
								// The order's organisation must equal the bill's organisation,
								// compared by primary key.
								if ((org != null) && (!org.getPkValue().equals(data.get("org")))) {
									String errMsg = String.format(ResManager
											.loadKDString("变更明细第%s行，采购订单“采购组织”与批量变更单“采购组织”不一致，请修改。",
													"BatXPurOrderBillSrcBillValidator_19", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								if ((operatorGroupIsolate instanceof Boolean) && ((Boolean) operatorGroupIsolate)) {
									if ((operatorGrp != null) && (!operatorGrp.getPkValue().equals(data.get("operatorgroup")))) {
										String errMsg = String.format(ResManager.loadKDString(
												"变更明细第%s行，业务组隔离开启，采购订单“采购组”与批量变更单“采购组”不一致，请修改。",
												"BatXPurOrderBillSrcBillValidator_20",
												"scmc-pm-opplugin", new Object[0]), new Object[] { i + 1 });
										this.addMessage(extend, errMsg, ErrorLevel.Error);
									}
								}
	
								// An order whose amounts were entered directly is refused;
								// Boolean.TRUE.equals treats a null value as not set.
								if (Boolean.TRUE.equals(data.get("inputamount"))) {
									String errMsg = String.format(ResManager
											.loadKDString("变更明细第%s行，原单据“录入金额”为“是”，无法变更。",
													"BatXPurOrderBillSrcBillValidator_10", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								// The source order must be in audited status, compared as the
								// enum's stored value.
								if (!BillStatusEnum.AUDIT.getValue().equals(data.get("billstatus"))) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，原单据状态不是已审核，无法变更。",
											"BatXPurOrderBillSrcBillValidator_0", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								// The duplicate-order check and the change-in-progress check apply
								// only while the batch bill is still in saved status; the
								// duplicate check additionally applies only to the submit
								// operation.
								if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
									if ("submit".equals(this.getOperateKey())) {
										// An order already claimed by an earlier bill in this run
										// is rejected; otherwise its id is recorded for this bill.
										if (allSrcBillIds.contains(xsBillId)) {
											String errMsg = String.format(ResManager.loadKDString(
													"变更明细第%s行，其他批量变更单中已存在同一采购订单，无法同时提交。",
													"BatXPurOrderBillSrcBillValidator_16", "scmc-pm-opplugin", new Object[0]),
													i + 1);
											this.addMessage(extend, errMsg, ErrorLevel.Error);
										} else {
											srcBillIds.add(xsBillId);
										}
									}
									// An order that is already in changing or revising status
									// cannot be changed again by this bill.
									if ((ChangeStatusEnum.CHANGING.getValue().equals(data.get("changestatus")))
											|| (ChangeStatusEnum.REVISING.getValue()
													.equals(data.get("changestatus")))) {
										String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，原单据变更状态为变更中，无法变更。",
												"BatXPurOrderBillSrcBillValidator_1", "scmc-pm-opplugin", new Object[0]),
												i + 1);
										this.addMessage(extend, errMsg, ErrorLevel.Error);
									}
								}
								if (BizCancelStatusEnum.CANCEL.getValue().equals(data.get("cancelstatus"))) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，原单据作废状态为已作废，无法变更。",
											"BatXPurOrderBillSrcBillValidator_2", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								if (BizCloseStatusEnum.CLOSE.getValue().equals(data.get("closestatus"))) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，原单据关闭状态为已关闭，无法变更。",
											"BatXPurOrderBillSrcBillValidator_3", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								// The value is cast and unboxed straight from the query result, so
								// a null value would end in the generic failure from the catch
								// block.
								if (((Boolean) data.get("isvirtualbill")).booleanValue()) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，原单据是否虚单为是，无法变更。",
											"BatXPurOrderBillSrcBillValidator_4", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(data.get("rowclosestatus"))) {
									String errMsg = String.format(ResManager
											.loadKDString("变更明细第%s行，原单据行关闭状态为已关闭，无法变更。",
													"BatXPurOrderBillSrcBillValidator_5", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								DynamicObject unit = entry.getDynamicObject("unit");
								Object srcUnit = data.get("unit");
								// Unit and material of the change row must match the source order
								// row by primary key.
								if ((unit != null) && (!unit.getPkValue().equals(srcUnit))) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与原单据行“计量单位”不一致，无法变更。",
											"BatXPurOrderBillSrcBillValidator_13", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								DynamicObject material = entry.getDynamicObject("material");
								Object srcMaterial = data.get("material");
								if ((material != null) && (!material.getPkValue().equals(srcMaterial))) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与原单据行“物料编码”不一致，无法变更。",
											"BatXPurOrderBillSrcBillValidator_14", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
	
								}
	
								BigDecimal qty = entry.getBigDecimal("qty");
								BigDecimal srcQty = (BigDecimal) data.get("qty");
								// Quantity is compared with compareTo, so 10 and 10.00 count as
								// equal.
								if ((qty != null) && (qty.compareTo(srcQty) != 0)) {
									String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与原单据行“数量”不一致，无法变更。",
											"BatXPurOrderBillSrcBillValidator_15", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								// The receipt upper limit is rebuilt from the after-change base
								// quantity. When quantity control is on, it is grown by
								// receiverateup percent (div100 turns the percentage into a
								// fraction) and rounded with the base unit's precision and
								// rounding mode; otherwise it is the base quantity itself. It must
								// not fall below the quantity already linked downstream,
								// joinbaseqty.
								boolean isControlQty = (Boolean) data.get("iscontrolqty");
								BigDecimal baseQty = (BigDecimal) entry.get("afterbaseqty");
								BigDecimal receiveRateUp = (BigDecimal) data.get("receiverateup");
								int baseUnitprecision = (Integer) data.get("baseunit_precision");
								RoundingMode roundingMode = BillQtyAndUnitHelper.getUnitRoundingMode((String) data.get("baseunit_precisionaccount"));
								BigDecimal receivebaseqtyup;
								if (isControlQty) {
									receivebaseqtyup = BigDecimalUtil.getByGrowRate(baseQty, BigDecimalUtil.div100(receiveRateUp))
											.setScale(baseUnitprecision, roundingMode);
								}else {
									receivebaseqtyup = baseQty;
								}
								BigDecimal joinbaseqty = (BigDecimal) data.get("joinbaseqty");
								if ((receivebaseqtyup != null) && (joinbaseqty != null)
										&& (receivebaseqtyup.compareTo(joinbaseqty) < 0)) {
									String errMsg = String.format(ResManager.loadKDString(
											"变更明细第%s行，变更后原单据收货上限数量必须大于等于“关联数量”，请修改。",
											"BatXPurOrderBillSrcBillValidator_6", "scmc-pm-opplugin",
											new Object[0]), new Object[] { i + 1 });
	
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
								
								// The same after-change base quantity is read again for the
								// payable-quantity check further down.
								BigDecimal baseqty = (BigDecimal) entry.get("afterbaseqty");
								

								DynamicObject supplier = (DynamicObject) entry.get("supplier");
								// The batch check runs only on submit, when the organisation's
								// level is not "A" and the row has an organisation, a supplier and
								// an order business date. That date is the source order's biztime,
								// not the bill's.
								String validateLevel = (String) valiLevelMap.get(org.getPkValue());
								Date bizTime = (Date) data.get("biztime");
				                if (!"A".equals(validateLevel) && org != null && supplier != null && bizTime != null
				                        && "submit".equals(this.getOperateKey())) {
		                            // 先查维度为物料+组织+供应商，查不到按维度为物料组+组织+供应商查，都查不到就为空
		                            DynamicObject master = material.getDynamicObject("masterid");
		                            // Lookup keys follow getDimenKey with 0 in the unused slot,
		                            // e.g. org 1, material master 2 and supplier 3 give "1_2_0_3",
		                            // while the fallback with group 5 gives "1_0_5_3". A material
		                            // without a master skips the batch check entirely.
		                            List<SourceListInfo> sourceList = null;
		                            if (master != null) {
		                                Object masterPkValue = master.getPkValue();
		                                String dimenKey = getDimenKey((Long) org.getPkValue(), (Long) masterPkValue, 0L,
		                                        (Long) supplier.getPkValue());
		                                sourceList = sourceListInfoMap.get(dimenKey);
		                                if (sourceList == null) {
		                                    DynamicObject group = master.getDynamicObject("group");
		                                    if (group != null) {
		                                        Long materialGroupId = (Long) group.getPkValue();
		                                        dimenKey = getDimenKey((Long) org.getPkValue(), 0L, materialGroupId,
		                                                (Long) supplier.getPkValue());
		                                        sourceList = sourceListInfoMap.get(dimenKey);
		                                    }
		                                }
		                                // sourceList may still be null here; validatePurBatch then
		                                // uses the material's own limits.
		                                String validateSource = valiSourceMap.get(org.getPkValue());
		                                this.validatePurBatch(extend,i+1,bizTime, entry,
		                                		sourceList, validateLevel, validateSource);
		                            }
		                       }
								
								
								// The after-change base quantity must stay at or above the
								// quantity already linked to payables.
								BigDecimal joinpayablebaseqty = (BigDecimal) data.get("joinpayablebaseqty");
								if ((baseqty != null) && (joinpayablebaseqty != null)
										&& (baseqty.compareTo(joinpayablebaseqty) < 0)) {
									String errMsg = String.format(ResManager.loadKDString(
											"变更明细第%s行，变更后原单据数量必须大于等于“关联验收应付数量”，请修改。",
											"BatXPurOrderBillSrcBillValidator_7", "scmc-pm-opplugin",
											new Object[0]), new Object[] { i + 1 });
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								boolean isDirectRate = ExchangeTypeEnum.isIndirectRate((String) data.get("exchangetype"));
	
								// Recomputes the row's amounts from the after-change quantity,
								// using the source order's prices, tax rate, discount, exchange
								// rate and currency precisions; the tax-inclusive total is what
								// the upper-limit checks use.
								AmountInfo amountInfo = AmountHelper.getAmount((Boolean) data.get("istax"),
										(BigDecimal) entry.get("afterqty"), (BigDecimal) data.get("price"),
										(BigDecimal) data.get("priceandtax"), (BigDecimal) data.get("taxrate"),
										(String) data.get("discounttype"), (BigDecimal) data.get("discountrate"),
										(BigDecimal) data.get("exchangerate"),
										(Integer) data.get("settlePricePrecision"),
										(Integer) data.get("settleAmtPrecision"),
										(Integer) data.get("currencyAmtPrecision"),
										Boolean.valueOf(isDirectRate), AmountPropertyKey.getInstance());
	
								Boolean iscontrolamountup = (Boolean) data.get("iscontrolamountup");
								BigDecimal amountup = (BigDecimal) data.get("amountup");
								// When the amount upper limit is not controlled, the recalculated
								// tax-inclusive total itself stands in as the limit for the
								// executed and linked amount checks below. When it is controlled,
								// the stored limit must be at least that total.
								if (Boolean.FALSE.equals(iscontrolamountup)) {
									amountup = amountInfo.getAmountAndTax();
								} else {
									BigDecimal amountandtax = amountInfo.getAmountAndTax();
									if ((amountup != null) && (amountandtax != null)
											&& (amountup.compareTo(amountandtax) < 0)) {
										String errMsg = String.format(ResManager.loadKDString(
												"变更明细第%s行，变更后原单据“上限金额”必须大于等于原单据“价税合计”，请修改。",
												"BatXPurOrderBillSrcBillValidator_9", "scmc-pm-opplugin", new Object[0]),
												i + 1);
										this.addMessage(extend, errMsg, ErrorLevel.Error);
									}
								}
	
								// Executed amount and linked amount each bound the upper limit
								// from below, and each failure adds its own message.
								BigDecimal performamount = (BigDecimal) data.get("performamount");
								if ((amountup != null) && (performamount != null)
										&& (amountup.compareTo(performamount) < 0)) {
									String errMsg = String.format(ResManager.loadKDString(
											"变更明细第%s行，变更后原单据“上限金额”必须大于等于原单据“已执行金额”，请修改。",
											"BatXPurOrderBillSrcBillValidator_8", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
	
								BigDecimal joinAmount = (BigDecimal) data.get("joinamount");
								if ((amountup != null) && (joinAmount != null) && (amountup.compareTo(joinAmount) < 0)) {
									String errMsg = String.format(ResManager.loadKDString(
											"变更明细第%s行，变更后原单据“上限金额”必须大于等于原单据“关联金额”，请修改。",
											"BatXPurOrderBillSrcBillValidator_12", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
								}
							}
							
							// Delivery-plan check: when the quantity is lowered, the reduction is
							// taken off the plan lines from the last one backward, and a plan line
							// that would be removed entirely must not already have received goods.
							BigDecimal afterQty = (BigDecimal) entry.get("afterqty");
							Map<String, Object> deliverData = PurOrderDeliverData.get(xsBillEntryId);
							if (deliverData == null || deliverData.size() <=0)
								continue;
							BigDecimal qty = (BigDecimal) deliverData.get("qty");
							List<BigDecimal> planqtys = (List<BigDecimal>) deliverData.get("planqty");
							List<BigDecimal> planreceiveqtys = (List<BigDecimal>) deliverData.get("planreceiveqty");

							// Nothing is checked when there are no plan lines or when the quantity
							// is not reduced, that is, when the after quantity is at or above the
							// order quantity.
							if (planqtys.size() <= 0 || qty.compareTo(afterQty) <= 0)
								continue;
							BigDecimal subQty = qty.subtract(afterQty);
							for (int j = planqtys.size() - 1; j >= 0; j--) {
								BigDecimal planQty = planqtys.get(j);
								BigDecimal planreceiveqty = planreceiveqtys.get(j);

								// Once the reduction is used up, the remaining earlier plan lines
								// are left alone.
								if (subQty.compareTo(BigDecimal.ZERO) <= 0) {
									continue;
								}
								subQty = subQty.subtract(planQty);
								// A result of zero or more means this whole plan line is removed.
								// With goods already received against it, one message is added for
								// the row and the loop ends.
								if (subQty.compareTo(BigDecimal.ZERO) >= 0 && planreceiveqty.compareTo(BigDecimal.ZERO) > 0) {
									String errMsg = String.format(ResManager.loadKDString(
											"变更明细第%s行，变更后“计划交货数量”为0，“收货数量”大于0，无法变更。",
											"BatXPurOrderBillSrcBillValidator_11", "scmc-pm-opplugin", new Object[0]),
											i + 1);
									this.addMessage(extend, errMsg, ErrorLevel.Error);
									break;
								}
							}
						}
					}
					// Only at this point does this bill's set of orders become visible to later
					// bills in the same run.
					allSrcBillIds.addAll(srcBillIds);
				}
			}
		} catch (Exception e) {
			// Any exception from the queries, casts or helper calls is logged and replaced by one
			// generic validation-failed business exception.
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("校验失败。", "BatXPurOrderBillSrcBillValidator_17", "scmc-pm-opplugin", new Object[0]));
		}
	}
    /**
     * Checks one row's after-change quantity against minimum, maximum and packing quantities, all
     * in base units; a null or zero after-change base quantity skips the check. Limits come from
     * the first source-list entry whose period encloses the order date, when validateSource is "A"
     * and one exists, else from the material. Level "C" uses the cannot-submit wording, other
     * levels the continue wording.
     */
    private void validatePurBatch(ExtendedDataEntity extend,int rowIndex,Date bizTime,DynamicObject entry,List<SourceListInfo> sourceListInfoList, String validateLevel, String validateSource)
    {
        BigDecimal baseQty = (BigDecimal)entry.get("afterbaseqty");
        if (baseQty != null && BigDecimal.ZERO.compareTo(baseQty) != 0)
        {
            BigDecimal qty = entry.getBigDecimal("afterqty");
            SourceListInfo sourceListInfo = null;
            if (null != sourceListInfoList && !sourceListInfoList.isEmpty() && bizTime != null)
            {
                // Entries are tried in list order, so when several validity periods cover the date
                // the first one collected wins; both ends of the period are inclusive.
                for (SourceListInfo info : sourceListInfoList)
                {
                    Date effectdate = info.getEffectdate();
                    Date expirydate = info.getExpirydate();
                    if (bizTime == null || bizTime.compareTo(effectdate) >= 0 && bizTime.compareTo(expirydate) <= 0)
                    {
                        sourceListInfo = info;
                        break;
                    }
                }
            }

            if ("A".equals(validateSource) && sourceListInfo != null)
            {// 取货源清单上的值
                
            	BigDecimal sourceListMaxOrderBaseQty = sourceListInfo.getMaxOrderBaseQty();
                BigDecimal sourceListMinOrderBaseQty = sourceListInfo.getMinOrderBaseQty();
                BigDecimal sourceListPackingBaseQty = sourceListInfo.getPackingBaseQty();

                // A zero maximum, minimum or packing quantity means that limit is not set and is
                // skipped; each failing limit adds its own message, so one row can get up to
                // three.
                if (sourceListMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                        && baseQty.compareTo(sourceListMaxOrderBaseQty) > 0)
                {// 最大值不为0且订单基本数量大于最大值
                    // The limit is shown converted to the row's order unit through getDesQty.
                    BigDecimal maxBillQty = getDesQty(sourceListMaxOrderBaseQty, qty, baseQty,
                            entry.getDynamicObject("unit"));
                    String msg = validateLevel.equals("C")
                            ? String.format(
                                    ResManager.loadKDString("第%1$s行，订单数量大于货源清单设置的最大订单量%2$s，无法提交请修改。",
                                    		"BatXPurOrderBillSrcBillValidator_25",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, maxBillQty)
                            : String.format(ResManager.loadKDString("第%1$s行，订单数量大于货源清单设置的最大订单量%2$s，是否继续？",
                            		"BatXPurOrderBillSrcBillValidator_26",
                                    "scmc-pm-opplugin", new Object[0]), rowIndex, maxBillQty);
                    this.addPurBatchErrorMsg(extend, msg, validateLevel);
                }

                if (sourceListMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                        && baseQty.compareTo(sourceListMinOrderBaseQty) < 0)
                {// 最小值不为0且订单基本数量小于最小值
                    BigDecimal minBillQty = getDesQty(sourceListMinOrderBaseQty, qty, baseQty,
                            entry.getDynamicObject("unit"));
                    String msg = validateLevel.equals("C")
                            ? String.format(
                                    ResManager.loadKDString("第%1$s行，订单数量小于货源清单设置的最小订单量%2$s，无法提交请修改。",
                                    		"BatXPurOrderBillSrcBillValidator_27",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, minBillQty)
                            : String.format(ResManager.loadKDString("第%1$s行，订单数量小于货源清单设置的最小订单量%2$s，是否继续？",
                            		"BatXPurOrderBillSrcBillValidator_28",
                                    "scmc-pm-opplugin", new Object[0]), rowIndex, minBillQty);
                    this.addPurBatchErrorMsg(extend, msg, validateLevel);
                }

                // The base quantity must be an exact multiple of the packing quantity: 100 with
                // packing 25 passes, while 120 with packing 25 leaves 20 and fails.
                if (sourceListPackingBaseQty.compareTo(BigDecimal.ZERO) != 0
                        && !isDivideToInt(baseQty, sourceListPackingBaseQty))
                {// 包装批量不为0且订单基本数量除于包装批量结果不为整数
                    BigDecimal packingBillQty = getDesQty(sourceListPackingBaseQty, qty, baseQty,
                            entry.getDynamicObject("unit"));
                    String msg = validateLevel.equals("C")
                            ? String.format(
                                    ResManager.loadKDString("第%1$s行，订单数量不符合货源清单设置的包装批量%2$s的整数倍，无法提交请修改。",
                                    		"BatXPurOrderBillSrcBillValidator_29",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, packingBillQty)
                            : String.format(
                                    ResManager.loadKDString("第%1$s行，订单数量不符合货源清单设置的包装批量%2$s的整数倍，是否继续？",
                                    		"BatXPurOrderBillSrcBillValidator_30",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, packingBillQty);
                    this.addPurBatchErrorMsg(extend, msg, validateLevel);
                }
            }
            else
            {// 取物料信息上的值
                // Without a material on the row there are no fallback limits, so nothing is
                // checked.
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null)
                {
                    return;
                }
                // The material's limits are read from its base-quantity fields and checked the
                // same way as the source-list ones.
                BigDecimal matMaxOrderBaseQty = material.getBigDecimal("maxbillbaseqty");
                BigDecimal matMinOrderBaseQty = material.getBigDecimal("minbillbaseqty");
                BigDecimal matPackingBaseQty = material.getBigDecimal("packingbaseqty");

                if (matMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                        && baseQty.compareTo(matMaxOrderBaseQty) > 0)
                {// 最大值不为0且订单基本数量大于最大值
                    BigDecimal maxBillQty = getDesQty(matMaxOrderBaseQty, qty, baseQty,
                            entry.getDynamicObject("unit"));
                    String msg = validateLevel.equals("C")
                            ? String.format(
                            		ResManager.loadKDString("第%1$s行，订单数量大于物料采购信息设置的最大订单量%2$s，无法提交请修改。",
                                    		"BatXPurOrderBillSrcBillValidator_31",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, maxBillQty)
                            : String.format(
                            		ResManager.loadKDString("第%1$s行，订单数量大于物料采购信息设置的最大订单量%2$s，是否继续？",
                            		"BatXPurOrderBillSrcBillValidator_32",
                                    "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, maxBillQty);
                    this.addPurBatchErrorMsg(extend, msg, validateLevel);
                }

                if (matMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0
                        && baseQty.compareTo(matMinOrderBaseQty) < 0)
                {// 最小值不为0且订单基本数量小于最小值
                    BigDecimal minBillQty = getDesQty(matMinOrderBaseQty, qty, baseQty,
                            entry.getDynamicObject("unit"));
                    String msg = validateLevel.equals("C")
                            ? String.format(
                            		ResManager.loadKDString("第%1$s行，订单数量小于物料采购信息设置的最小订单量%2$s，无法提交请修改。",
                                    		"BatXPurOrderBillSrcBillValidator_33",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, minBillQty)
                            : String.format(
                            		ResManager.loadKDString("第%1$s行，订单数量小于物料采购信息设置的最小订单量%2$s，是否继续？",
                            		"BatXPurOrderBillSrcBillValidator_34",
                                    "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, minBillQty);
                    this.addPurBatchErrorMsg(extend, msg, validateLevel);
                }

                if (matPackingBaseQty.compareTo(BigDecimal.ZERO) != 0
                        && !isDivideToInt(baseQty, matPackingBaseQty))
                {// 包装批量不为0且订单基本数量除于包装批量结果不为整数
                    BigDecimal packingBillQty = getDesQty(matPackingBaseQty, qty, baseQty,
                            entry.getDynamicObject("unit"));
                    String msg = validateLevel.equals("C")
                            ? String.format(
                            		ResManager.loadKDString("第%1$s行，订单数量不符合物料采购信息设置的包装批量%2$s的整数倍，无法提交请修改。",
                                    		"BatXPurOrderBillSrcBillValidator_35",
                                            "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, packingBillQty)
                            : String.format(
                            		ResManager.loadKDString("第%1$s行，订单数量不符合物料采购信息设置的包装批量%2$s的整数倍，是否继续？",
                            		"BatXPurOrderBillSrcBillValidator_36",
                                    "scmc-pm-opplugin", new Object[0]),
                                    rowIndex, packingBillQty);
                    this.addPurBatchErrorMsg(extend, msg, validateLevel);
                }

            }
            return;
        }

    }
    

	/**
	 * Builds the source-list lookup for one bill, keyed by getDimenKey strings. It returns an
	 * empty map unless the operation is submit, the bill has an organisation, the level is not "A"
	 * and the source setting is "A", the only case in which validatePurBatch uses source-list
	 * data. Rows are chosen by their source entry id being in allSBEntryIds, not by the row
	 * selection.
	 */
	private Map<String, List<SourceListInfo>> querySourceListInfo(DynamicObject batXBill,Map<Long, Map<String, Object>> purOrderData,Map<Long, String> valiLevelMap, Map<Long, String> valiSourceMap, Set<Long> allSBEntryIds){
        Map<String, List<SourceListInfo>> sourceListInfoMap = new HashMap<>(10);
        if (batXBill == null || purOrderData == null || !"submit".equals(this.getOperateKey())) {
            return sourceListInfoMap;
        }
        if (batXBill == null) {
            return sourceListInfoMap;
        }
        DynamicObject orgDym = batXBill.getDynamicObject("org");
        if (orgDym == null) {
            return sourceListInfoMap;
        }
        Long orgId = (Long) orgDym.getPkValue();
        String validateLevel = valiLevelMap.get(orgId);
        String validateSource = valiSourceMap.get(orgId);
        if ("A".equals(validateLevel) || !"A".equals(validateSource)) {
            return sourceListInfoMap;
        }
        // Suppliers are gathered across all rows, and each one is queried with every date group's
        // materials, so the result can hold keys for supplier and material pairs that no single
        // row has.
        Set<Long> supplierIds = new HashSet<>(10);
        DynamicObjectCollection entrys = batXBill.getDynamicObjectCollection("entryentity");
        // Grouping by the source order's biztime lets one query per date and supplier cover many
        // rows, since the validity filter depends on that date.
        Map<Date, Map<String, Set<Long>>> groupByDate = new HashMap<>(10);// 按业务日期分组物料及物料分组
        for (DynamicObject entry : entrys) {
            long xSrBillEntryId = entry.getLong("xsbillentryid");
            if (!allSBEntryIds.contains(xSrBillEntryId)) {
                continue;
            }
            Map<String, Object> map = purOrderData.get(xSrBillEntryId);
            if (map == null) {
                continue;
            }
            DynamicObject supplier = entry.getDynamicObject("supplier");
            if (supplier == null) {
                continue;
            }
            supplierIds.add((Long) supplier.getPkValue());
            
            Object biztimeObj = map.get("biztime");

            // A row without an order business date still adds its supplier but contributes no
            // materials.
            if (biztimeObj == null) {
                continue;
            }
            Date biztime = (Date) biztimeObj;
            Map<String, Set<Long>> dateMap = groupByDate.get(biztime);
            if (dateMap == null) {
                dateMap = new HashMap<>(3);
                dateMap.put("materialIds", new HashSet<>(10));
                dateMap.put("materialGrpIds", new HashSet<>(10));
            }
            Set<Long> materialIds = dateMap.get("materialIds");
            Set<Long> materialGrpIds = dateMap.get("materialGrpIds");
            DynamicObject material = entry.getDynamicObject("material");
            if (material == null) {
                continue;
            }
            // Material master ids are collected because source-list entries are matched on the
            // master, and the master's group feeds the material-group alternative.
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                materialIds.add((Long) master.getPkValue());
                DynamicObject group = master.getDynamicObject("group");
                if (group != null) {
                    materialGrpIds.add((Long) group.getPkValue());
                }
            }
            dateMap.put("materialIds", materialIds);
            dateMap.put("materialGrpIds", materialGrpIds);
            groupByDate.put(biztime, dateMap);
        }

        // Dates with no material ids are skipped. Results from each date and supplier query are
        // appended under their key, so one key can collect entries from several dates, and
        // validatePurBatch picks among them by validity period.
        for (Map.Entry<Date, Map<String, Set<Long>>> entry : groupByDate.entrySet()) {
            Date bizTime = entry.getKey();
            Map<String, Set<Long>> value = entry.getValue();
            Set<Long> materialIds = value.get("materialIds");
            Set<Long> materialGrpIds = value.get("materialGrpIds");
            if (bizTime == null || orgId == null || supplierIds.isEmpty() || materialIds == null || materialIds.isEmpty()) {
                continue;
            }
            for (Long supplierId : supplierIds) {
            Map<String, List<SourceListInfo>> queryResult = doQuerySourceList(orgId, supplierId, bizTime, materialIds,
                    materialGrpIds);
            if (queryResult == null || queryResult.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, List<SourceListInfo>> entry1 : queryResult.entrySet()) {
                List<SourceListInfo> value1 = entry1.getValue();
                if (value1 == null || value1.isEmpty()) {
                    continue;
                }
                String key = entry1.getKey();
                List<SourceListInfo> sourceListInfos = sourceListInfoMap.get(key) == null
                        ? new ArrayList<>(3)
                        : (List<SourceListInfo>) sourceListInfoMap.get(key);
                sourceListInfos.addAll(value1);
                sourceListInfoMap.put(key, sourceListInfos);
            }
            }
        }
        return sourceListInfoMap;
	}
	    
    /**
     * Queries audited, enabled source lists of one organisation and supplier whose entries are
     * unfrozen and valid on bizTime. Each entry's type must be material with a master in
     * materialIds or, when groups exist, material group with a group in materialGroupIds. Each row
     * becomes a SourceListInfo under a key holding either the material or the group id, with 0 in
     * the other slot.
     */
    private Map<String, List<SourceListInfo>> doQuerySourceList(Long orgId, Long supplierId, Date bizTime, Set<Long> materialIds, Set<Long> materialGroupIds) {
        Map<String, List<SourceListInfo>> sourceListInfoMap = new HashMap<>(10);
        QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter q3 = new QFilter("org", "=", orgId);
        QFilter q4 = new QFilter("supplier", "=", supplierId);
        QFilter q5 = new QFilter("entryentity.effectdate", "<=", bizTime);
        QFilter q6 = new QFilter("entryentity.expirydate", ">=", bizTime);
        QFilter q7 = null;
        QFilter q71 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIAL.getValue());
        QFilter q72 = new QFilter("entryentity.material.masterid", "in", materialIds);
        QFilter q8 = new QFilter("entryentity.frozenstatus", "=", FrozenStatusEnum.UNFROZEN.getValue());
        // The material branch and the group branch are combined with OR, so one query returns both
        // kinds of entries.
        if (materialGroupIds.isEmpty()) {
            q7 = q71.and(q72);
        } else {
            QFilter q73 = new QFilter("entryentity.type", "=", SourceListTypeEnum.MATERIALGROUP.getValue());
            QFilter q74 = new QFilter("entryentity.materialsort", "in", materialGroupIds);
            q7 = q71.and(q72).or(q73.and(q74));
        }
        try (DataSet query = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_sourcelist",
                "id,org,supplier,status,enable,entryentity.type type,entryentity.material.masterid material,entryentity.materialsort materialsort,entryentity.effectdate effectdate,entryentity.expirydate expirydate,entryentity.minbillbaseqty minbillbaseqty,entryentity.maxbillbaseqty maxbillbaseqty,entryentity.packingbaseqty packingbaseqty", new QFilter[] { q1, q2, q3, q4, q5, q6, q7, q8 }, null)) {
        if (query != null && !query.isEmpty()) {
            for (Row row : query) {
                String type = row.getString("type");
                Long materialId = 0L;
                Long materialGroupId = 0L;
                // An entry of any other type keeps both ids at 0 and is stored under an
                // org_0_0_supplier key.
                if (SourceListTypeEnum.MATERIAL.getValue().equals(type)) {
                    materialId = row.getLong("material");
                } else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type)) {
                    materialGroupId = row.getLong("materialsort");
                }
                Long sourceListOrgId = row.getLong("org");
                Long sourceListSupplierId = row.getLong("supplier");
                BigDecimal minorderbaseqty = row.getBigDecimal("minbillbaseqty");
                BigDecimal maxorderbaseqty = row.getBigDecimal("maxbillbaseqty");
                BigDecimal packingbaseqty = row.getBigDecimal("packingbaseqty");
                Date effectdate = row.getDate("effectdate");
                Date expirydate = row.getDate("expirydate");
                String dimenKey = getDimenKey(sourceListOrgId, materialId, materialGroupId, sourceListSupplierId);
                List<SourceListInfo> sourceListInfos = sourceListInfoMap.get(dimenKey);
                if (sourceListInfos == null) {
                    sourceListInfos = new ArrayList<>(5);
                }
                sourceListInfos.add(new SourceListInfo(effectdate, expirydate, minorderbaseqty, maxorderbaseqty, packingbaseqty));
                sourceListInfoMap.put(dimenKey, sourceListInfos);
            }
        }
        }
        
        return sourceListInfoMap;
    }

	/**
	 * Query columns for the purchase order: header fields, entry fields aliased to short names,
	 * and the two delivery-plan columns that make the result one row per plan line.
	 */
	private static final String[] selectedProps = {
		"org"
		,"billstatus"
		,"operatorgroup"
		,"changestatus"
		,"cancelstatus"
		,"closestatus"
		,"isvirtualbill"
		,"exchangerate"
		,"exchangetype"
		,"settlecurrency.priceprecision settlePricePrecision"
		,"settlecurrency.amtprecision settleAmtPrecision"
		,"currency.amtprecision currencyAmtPrecision"
		,"istax"
		,"biztime"
		,"inputamount"
		,"billentry.id entryid"
		,"billentry.material material"
		,"billentry.unit unit"
		,"billentry.qty qty"
		,"billentry.baseqty baseqty"
		,"billentry.baseunit.precision baseunit_precision"
		,"billentry.baseunit.precisionaccount baseunit_precisionaccount"
		,"billentry.price price"
		,"billentry.taxrate taxrate"
		,"billentry.priceandtax priceandtax"
		,"billentry.discounttype discounttype"
		,"billentry.discountrate discountrate"
		,"billentry.discountamount discountamount"
		,"billentry.rowclosestatus rowclosestatus"
		,"billentry.iscontrolqty iscontrolqty"
		,"billentry.receiverateup receiverateup"
		,"billentry.receivebaseqtyup receivebaseqtyup"
		,"billentry.joinbaseqty joinbaseqty"
		,"billentry.joinpayablepriceqty joinpayablepriceqty"
		,"billentry.joinpayablebaseqty joinpayablebaseqty"
		,"billentry.iscontrolamountup iscontrolamountup"
		,"billentry.amountup amountup"
		,"billentry.joinamount joinamount"
		,"billentry.performamount performamount"
		,"billentry.amountandtax amountandtax"
		,"billentry.purbillentry_deliver.planqty planqty"
		,"billentry.purbillentry_deliver.planreceiveqty planreceiveqty"
		};
	/**
	 * The same aliases minus the delivery-plan columns; validate uses them for the distinct
	 * projection and as the keys of each PurOrderData map.
	 */
	private static final String[] selectedFields = {
		"org"
		,"billstatus"
		,"operatorgroup"
		,"changestatus"
		,"cancelstatus"
		,"closestatus"
		,"isvirtualbill"
		,"exchangerate"
		,"exchangetype"
		,"settlePricePrecision"
		,"settleAmtPrecision"
		,"currencyAmtPrecision"
		,"istax"
		,"biztime"
		,"inputamount"
		,"entryid"
		,"material"
		,"unit"
		,"qty"
		,"baseqty"
		,"baseunit_precision"
		,"baseunit_precisionaccount"
		,"price"
		,"taxrate"
		,"priceandtax"
		,"discounttype"
		,"discountrate"
		,"discountamount"
		,"rowclosestatus"
		,"iscontrolqty"
		,"receiverateup"
		,"receivebaseqtyup"
		,"joinbaseqty"
		,"joinamount"
		,"joinpayablepriceqty"
		,"joinpayablebaseqty"
		,"iscontrolamountup"
		,"amountup"
		,"performamount"
		,"amountandtax"
		};
	
	
    /**
     * Turns the batch parameter result into a map from organisation id to value: each org key
     * string is parsed to a Long and takes the parameter's value when it is a non-blank String,
     * else defValue. Only when the whole result is null or empty does every requested organisation
     * get defValue; an organisation missing from a non-empty result gets no entry.
     */
    private Map<Long, String> getParamByKey(Set<Long> orgIds, Map<String, Map<String, Object>> allParams,
            String paramKey, String defValue) {
        HashMap<Long, String> result = new HashMap<>();
        if (allParams != null && !allParams.isEmpty()) {
            for (Map.Entry<String, Map<String, Object>> entry : allParams.entrySet()) {
                Map<String, Object> value = entry.getValue();
                String resultKey = entry.getKey();
                if (value == null || resultKey == null) {
                    continue;
                }
                Object paramValueObj = value.get(paramKey);
                String paramValue = paramValueObj instanceof String
                        && StringUtils.isNotBlank((String) paramValueObj) ? (String) paramValueObj : defValue;
                result.put(Long.parseLong(resultKey), paramValue);
            }
        } else {
            orgIds.forEach(orgId -> result.put(orgId, defValue));
        }
        return result;
    }
    
    /**
     * The key format is org_material_group_supplier, e.g. 1, 2, 0 and 3 give "1_2_0_3". The query
     * side and the lookup side build keys the same way, so both must pass 0 for the unused id.
     */
    private String getDimenKey(Long orgId, Long materialId, Long materialGroupId, Long supplierId) {
        StringBuilder sb = new StringBuilder();
        sb.append(orgId).append("_").append(materialId).append("_").append(materialGroupId).append("_")
                .append(supplierId);
        return sb.toString();
    }

    /**
     * 采购批量校验错误信息提示
     * 
     * @param valiLevel
     *            校验级别
     */
    private void addPurBatchErrorMsg(ExtendedDataEntity data, String msg, String valiLevel) {
        ErrorLevel level = ErrorLevel.Error;
        if ("B".equals(valiLevel)) {
            level = ErrorLevel.Warning;
        }
        this.addMessage(data, msg, level);
    }
    
    /**
     * Converts a base-unit limit into the row's order unit by the row's own ratio qty / baseQty.
     * The result is rounded to the unit's precision, or 10 when unset, with UP for precision
     * account "3", DOWN for "2" and HALF_UP otherwise. Example: limit 500, qty 10, base qty 120
     * and precision 2 give 5000 / 120 = 41.67.
     */
    private BigDecimal getDesQty(BigDecimal srcBaseQty, BigDecimal qty, BigDecimal baseQty, DynamicObject unit) {
        int precision = (unit.get("precision") == null ? 10 : (int) unit.get("precision"));// 精度
        String precisionAccount = (String) unit.get("precisionaccount");
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if ("3".equals(precisionAccount)) {
            roundingMode = RoundingMode.UP;
        } else if ("2".equals(precisionAccount)) {
            roundingMode = RoundingMode.DOWN;
        }

        BigDecimal desQty = srcBaseQty.multiply(qty).divide(baseQty, precision, roundingMode);
        return desQty;
    }
    
    /**
     * True when qty1 is a whole multiple of qty2, e.g. 100 and 25 leave remainder 0; the callers
     * only reach it with a non-zero qty2.
     */
    private boolean isDivideToInt(BigDecimal qty1, BigDecimal qty2) {
        BigDecimal remainder = qty1.remainder(qty2);
        boolean flag = remainder.compareTo(BigDecimal.ZERO) == 0;
        return flag;
    }
}
