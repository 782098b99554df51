/*
 * Drives the interactive behaviour of a purchase order form by reacting to field edits, row adds
 * and deletes, toolbar clicks, F7 lookups, operations, imports and confirm dialogs, and keeping
 * dependent fields consistent. Most edits arrive in propertyChanged, which drops non-changes and
 * sends each change to a change* helper that recomputes receive limits, owners, gift discounts,
 * payment plans or amounts. The page cache is the shared state: flags such as stopChange,
 * billcretype and gainprice suppress or steer handlers, values saved before a confirm dialog are
 * read back in confirmCallBack, and owner and settlement-org lookups are memoised there.
 * Confirmations are two-step: a handler shows a dialog and stops, and confirmCallBack finishes the
 * work.
 */
package kd.scmc.pm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.OwnerTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.formplugin.helper.ConmBillHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * The class implements F7, row-click and grid-bind listener interfaces so that registerListener
 * and beforeBindData can hook this same instance onto the form's lookup fields and grids. F7
 * requests from every registered field then arrive in the single beforeF7Select switch.
 */
public class PurOrderBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
EntryGridBindDataListener{
	/**
	 * Per-instance memo used only by afterImportData. It maps "<billTypeId>-biztype" to the
	 * default business type id, so rows imported with the same bill type look it up once. Unlike
	 * the page cache, it lives only as long as this plugin object.
	 */
	private final Map<String, Object> tempCache = new HashMap<>();
	private static final Log log = LogFactory.getLog(PurOrderBillPlugin.class);
	
	public static final String ENTRY_ITEMNAME = "itemname";
	public static final String ENTRY_ISPRE = "ispre";
	public static final String ENTRY_AMOUNT = "amount";
	public static final String ENTRY_RATE = "rate";
	private final String ADDRESSF7 = "addressf7";
	private final String PROVIDERADDRESSF7 = "provideraddressf7";
	/**
	 * Property keys on a currency record. changeSettleCurrency, confirmSettleCurrency and
	 * confirmCallBack compare these precisions between the old and new settlement currency to
	 * decide whether amounts must be recalculated.
	 */
	private final String CUR_AMTPRECISION = "amtprecision";
	private final String CUR_PRICEPRECISION = "priceprecision";
	/**
	 * System parameter key read in beforeF7Select. When it is true for the order's org, the
	 * material lookup gets an extra data-control filter.
	 */
	private static final String OPERMATERCTRL = "opermaterctrl";
	/** 切换行类型确认框回调标识 **/
	private static final String CONFIRM_LINETYPE = "confirm_linetype";
	/** 缓存旧的行类型id **/
	private static final String CACHE_LINETYPE = "cache_linetype";
	
	/**
	 * Value of pretimepoint that, together with paysrcbillentity equal to CONM_PURCONTRACT, marks
	 * a payment row brought from a purchase contract. afterBindData locks such rows and
	 * beforeDoOperation refuses to delete them.
	 */
	private static final String PRETIMEPOINT_CONM = "A";
	private static final String CONM_PURCONTRACT = "conm_purcontract";
	@Override
	public void registerListener(EventObject e) {
		// Each control is null-checked because a control may be absent from the form this plugin
		// is attached to. The listeners added here route F7, click and toolbar events to
		// beforeF7Select, click, itemClick and beforeItemClick.
		super.registerListener(e);
		
		// Row-click and data-bind listeners go on the material grid here. The payment grid gets
		// its bind listener later, in beforeBindData.
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}
		
		// 确认仓库/供应商/货主
		BasedataEdit warehouse = this.getView().getControl("warehouse");
		if (warehouse != null) {
			warehouse.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit supplier = this.getView().getControl("supplier");
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}

		BasedataEdit owner = this.getView().getControl("owner");
		if (owner != null) {
			owner.addBeforeF7SelectListener(this);
		}
		
		// 交货计划按钮
		Toolbar deliverToolbar = this.getView().getControl("toolbar_deliver");
		if (deliverToolbar != null) {
			deliverToolbar.addItemClickListener(this);
		}

		// 物料明细按钮
		Toolbar entryToolbar = this.getView().getControl("tbmainentry");
		if (entryToolbar != null) {
			entryToolbar.addItemClickListener(this);
		}
		
		//地址label
		if(this.getControl("address")!=null) {
			this.addClickListeners("address");
		}
		if(this.getControl("provideraddress")!=null) {
			this.addClickListeners("provideraddress");
		}
		//地址f7控件
		BasedataEdit addressF7 = (BasedataEdit)this.getControl("addressf7");
		if (addressF7 != null) {
			addressF7.addBeforeF7SelectListener(this);
		}
		BasedataEdit providerAddressF7 = (BasedataEdit)this.getControl("provideraddressf7");
		if (providerAddressF7 != null) {
			providerAddressF7.addBeforeF7SelectListener(this);
		}
		//实时价格表
		BasedataEdit priceList = (BasedataEdit)this.getControl("pricelist");
		if (priceList != null) {
			priceList.addBeforeF7SelectListener(this);
		}
		// 物料
		BasedataEdit material = (BasedataEdit)this.getControl("material");
		if (material != null) {
			material.addBeforeF7SelectListener(this);
		}
		
		//配置基本代码
		BasedataEdit configuredCode = (BasedataEdit)this.getControl("configuredcode");
		if (configuredCode != null) {
			configuredCode.addBeforeF7SelectListener(this);
		}
		// Unlike the controls above, conbillnumber is registered without a null check. click()
		// opens the purchase contract lookup for it.
		this.addClickListeners("conbillnumber");
	}
	

	@Override
	public void afterCreateNewData(EventObject e) {
		// Imported bills and bills converted from other systems keep their incoming values, so the
		// defaults below are applied only to bills created on screen.
		String billcretype = this.getPageCache().get("billcretype");
		if (BillImportHelper.isImport(billcretype)) {
			return;
		} else if(BillImportHelper.isSkip(billcretype)) {// 其他系统转换
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject)model.getValue("org");
		// Without a purchase org no owner can be derived. In that case the method returns before
		// the pay-plan pretimepoint defaults are set as well.
		if (org == null) {
			return;
		}
		Long orgId = (Long)org.getPkValue();
		
		// Rows already present on a new bill get their owner type and owner filled through
		// initOwner, the same way afterAddRow fills new rows. The header supplier is passed along
		// for supplier-owned rows.
		int entryCount = model.getEntryRowCount("billentry");
		if(entryCount>0) {
			DynamicObject supplier = (DynamicObject)model.getValue("supplier");
			Long supplierId = supplier == null ? null : (Long)supplier.getPkValue();
			for (int i = 0; i < entryCount; i++) {
				this.initOwner(orgId, supplierId, i);
			}
		}
		
		// Only values are written here. The matching editability of pretimepoint is applied at
		// bind time by setPreTimePointEnable.
		this.setPreTimePointValue();
		
	}
	
	/**
	 * beforeBindData事件中并注册监听
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		//同样注册给payentry监听
		EntryGrid entryGrid = this.getView().getControl("purbillentry_pay");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
		String entity = this.getModel().getDataEntityType().getName();
		// 小散单据 需要特殊处理 菜单
		if("pm_purorderbill".equals(entity)) {
			Boolean isEnableXSPurOrderBill = BillParameterHelper.getIsEnableXSPurOrderBill();
			if(isEnableXSPurOrderBill!=null && isEnableXSPurOrderBill) {
				this.getView().setVisible(false, "bar_change");
				this.getView().setVisible(true, "bar_bizchange","bar_bizchangelog","bar_bizchangeresume");
			}
			else {
				this.getView().setVisible(true, "bar_change");
				this.getView().setVisible(false, "bar_bizchange","bar_bizchangelog","bar_bizchangeresume");
			}
		}
		
		// Pay mode is locked for business types that BizCategoryHelper classifies as credit. It is
		// explicitly re-enabled otherwise, so a rebinding after the type changes restores it.
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		if(bizType!=null && BizCategoryHelper.isCredit((Long)bizType.getPkValue())) {
			this.getView().setEnable(false, "paymode");
		}
		else {
			this.getView().setEnable(true, "paymode");
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// 控制单据金额录入方式字段的可编辑性
		if (!"1".equals(this.getPageCache().get("inputamount"))) {
			this.getView().setEnable(false, "inputamount");
		}
		
		setPreTimePointEnable();
		
		DynamicObjectCollection payentrys = (DynamicObjectCollection)this.getModel().getValue("purbillentry_pay");

		// Rows whose prepayment comes from a purchase contract need all three markers together:
		// isprepay, PRETIMEPOINT_CONM and CONM_PURCONTRACT. For them the rate, amount, prepay flag
		// and time point are locked so the contract terms cannot be edited on the order.
		for(int i = 0; i < payentrys.size(); i++) {
			DynamicObject entry = (DynamicObject) payentrys.get(i);
			if(entry != null) {
				Boolean isprepay = (Boolean)entry.getBoolean("isprepay");
				String paysrcbillentity = (String)entry.getString("paysrcbillentity");
				String pretimepoint = (String)entry.getString("pretimepoint");
				if(isprepay && PRETIMEPOINT_CONM.equals(pretimepoint) && CONM_PURCONTRACT.equals(paysrcbillentity)) {
					this.getView().setEnable(false, i,"payrate");
					this.getView().setEnable(false, i,"payamount");
					this.getView().setEnable(false, i,"isprepay");
					this.getView().setEnable(false, i,"pretimepoint");
				}
			}
		}
		
	}
	
	@Override
	public void beforeAddRow(BeforeAddRowEventArgs e) {
		
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if (rowDataEntities == null || rowDataEntities.length < 1) {
			return;
		}
		// All three entry branches below need the purchase org. With no org set, new rows are left
		// exactly as added.
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		Long orgId = (Long)org.getPkValue();
		String entryName = e.getEntryProp().getName();
		// New material rows get their owner type and owner from initOwner, using the header
		// supplier for supplier-owned rows.
		if ("billentry".equals(entryName)) {
			DynamicObject supplier = (DynamicObject)this.getModel().getValue("supplier");
			Long supplierId = supplier == null ? null : (Long)supplier.getPkValue();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				this.initOwner(orgId, supplierId, rowIndex);
			}
		} else if ("purbillentry_deliver".equals(entryName)) {
			// Delivery-plan rows belong to whichever material row has focus in billentry;
			// beforeItemClick insists on a focus row for addrow_deliver. Without a focus row, or
			// when that row has no unit, the new delivery rows stay empty.
			AbstractGrid entry = this.getControl("billentry");
			int focusRow = entry.getEntryState().getFocusRow();
			if (focusRow <= -1) {
				return;
			}
			IDataModel model = this.getModel();
			DynamicObject unit = (DynamicObject)model.getValue("unit", focusRow);
			BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", focusRow));
			if (unit == null) {
				return;
			}
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				// 拆分的交货明细，默认填充该物料明细的采购单位和计划数量总数-已拆分数量（条目小于当前增行行时的所有计划数量）
				int entryRowCount = model.getEntryRowCount("purbillentry_deliver");
				// Worked example: the material row has qty 100, and delivery rows 0 and 1 are
				// planned at 30 and 50. A new row at index 2 makes the count 3, so indexes 0 and 1
				// are checked and subtracted, giving 100 - 30 - 50 = 20. Cancelled rows are not
				// subtracted. A negative remainder is clamped to 0 below.
				for (int i = 0; i < entryRowCount - 1; i++) {
					if (rowIndex > i) {// 删除当前行时，拆分行下下标会变化，所以需要特殊处理
						// 取消状态以外的所有数据的计划数量
						String changeType = (String)model.getValue("delentrychangetype", i);
						if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
							BigDecimal plantQty = BigDecimalUtil.getNotNull(model.getValue("planqty", i));
							qty = qty.subtract(plantQty);
						}
					}
				}
				model.setValue("planunit", unit.getPkValue(), rowIndex);
				// 如果剩余计划数量小于0，计划数量置0
				if (BigDecimalUtil.lessThan(qty, BigDecimalUtil.ZERO)) {
					qty = BigDecimalUtil.ZERO;
				}
				model.setValue("planqty", qty, rowIndex);
				model.updateCache();
			}
		} else if ("purbillentry_pay".equals(entryName)) {
			// Any new payment row triggers a full recalculation of the payment plan by
			// AmountPlanHelper. Each new row then gets its pretimepoint default and editability
			// from its isprepay flag.
			AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
			
			if(rowDataEntities != null && rowDataEntities.length > 0) {
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					Boolean isprepay = (Boolean)this.getModel().getValue("isprepay",rowIndex);
					setPreTimePointValueAndEnable(isprepay,rowIndex);
				}
			}
			
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// Removing a payment row changes how the total is split, so the plan is recalculated.
		// Deletes in the other entries need no follow-up here.
		if ("purbillentry_pay".equals(entryName)) {
			AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// stopChange is set to "true" by handlers that write several fields in a row, namely
		// changeMaterial, changeDeliverUnit and changeLineType. This keeps their own writes from
		// re-entering this dispatcher.
		String stopChange = this.getPageCache().get("stopChange");
		if ("true".equals(stopChange)) {
			return;
		}
		// Imported and converted bills skip every cascade here. For imports, afterImportData fills
		// the derived values in one pass instead.
		String billcretype = this.getPageCache().get("billcretype");
		if (BillImportHelper.isImport(billcretype)) {
			return;
		} else if(BillImportHelper.isSkip(billcretype)) {// 其他系统转换
			return;
		}
		
		// 供应商、物料、计量单位、辅助单位、数量、价格、优惠、行属性、收货日期、控制数量、控制日期
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			// A row whose edit changes nothing is skipped. That covers both values null, equal
			// objects, basedata records with the same primary key, and BigDecimals that
			// BigDecimalUtil.equals treats as equal. totalallamount skips only the numeric
			// comparison.
			if (newValue == null && oldValue == null) {
				continue;
			} else if (newValue != null && newValue.equals(oldValue)) {
				continue;
			} else if (oldValue instanceof DynamicObject 
					&& newValue instanceof DynamicObject
					&& ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
				continue;
			} else {
				if (!"totalallamount".equals(fieldKey) && oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
					if (BigDecimalUtil.equals((BigDecimal)oldValue, (BigDecimal)newValue)) {
						continue;
					}
				}
			}
			// The switch key is the changed property's name. Per-row handlers receive the change's
			// row index, while header fields such as supplier, paycondition and totalallamount
			// ignore it.
			switch (fieldKey) {
				// 价税合计变更
				case "totalallamount" :
					this.changeTotalAllAmount(newValue);
					break;
				
				// 付款条件
				case "paycondition" :
					this.changePayCondition(newValue);
					break;
					
				// 付款比例
				case "payrate" :
					this.changePayRate(newValue, rowIndex);
					break;
					
				// 应付金额
				case "payamount" :
					this.changePayAmount(newValue, rowIndex);
					break;
					
				// 收货组织
				case "entryrecorg" :
					// A receiving org change clears the row's warehouse, because warehouses are
					// only offered once a receiving org is set, and re-derives org-type owners.
					this.changeEntryRecOrg(rowIndex);
					
				// 需求组织
				case "entryreqorg" :
					this.changeEntryReqOrg(rowIndex);
					break;
					
				// 供应商
				case "supplier" :
					this.changeSupplier(newValue);
					break;

				// 物料
				case "material" :
					// A new material resets the contract link and the logistics controls. The
					// material row's delivery plans then take its unit and have their planned
					// quantities zeroed, since the old quantities no longer apply.
					this.changeMaterial(oldValue, newValue, rowIndex);
					this.changeDeliverUnit(rowIndex, true);
					break;
					
				// 数量
				case "qty" :
					this.changeQty(newValue, rowIndex);
					break;
					
				// 计量单位
				case "unit" :
					// A unit change re-rounds the receive limits and the delivery plans' planned
					// quantities to the new unit's precision. The planned quantities themselves
					// are kept.
					this.changeUnit(rowIndex);
					this.changeDeliverUnit(rowIndex, false);
					break;

				// 辅助单位数量
				case "auxqty" :
					this.changeAuxQty(newValue, rowIndex);
					break;

				// 含税单价、单价
				case "price" :
				case "priceandtax" :
					// For gift rows, a price edit re-applies the gift discount rule. A non-zero
					// price gets discount type DISRATE with rate 100, and a zero price clears the
					// discount. Non-gift rows are not touched in this case.
					boolean isPresent = (Boolean)this.getModel().getValue("ispresent", rowIndex);
					if (isPresent) {
						BigDecimal price = (BigDecimal)newValue;
						if (BigDecimalUtil.isZero(price)) {
							this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
							this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
						} else { 
							this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
							this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
						}
					}
					break;
					
				// 是否赠品
				case "ispresent" :
					// The ispresent cache flag stays up while every row in the change set is
					// handled. Amounts are then recalculated once for the whole bill, and the flag
					// is removed.
					this.getPageCache().put("ispresent", "true");
					for(int i = 0; i < changeSet.length; i++) {
						int index = changeSet[i].getRowIndex();
						this.changeIsPresent(newValue, index);
					}
					this.calcAllAmount();
					this.getPageCache().remove("ispresent");
					break;
					
				// 是否控制数量
				case "iscontrolqty" :
					this.changeIsControlQty(newValue, rowIndex);
					break;
				
				// 控制日期
				case "iscontrolday" :
					this.changeIsControlDay(newValue, rowIndex);
					break;
					
				// 控制金额
				case "iscontrolamountup" :
					this.changeIsControlAmount(newValue, rowIndex);
					break;

				// 接收比例(上限)
				case "receiverateup" :
					this.changeReceiveRateUp(newValue, rowIndex);
					break;
					
				// 接收比例(下限)
				case "receiveratedown" :
					this.changeIsReceiveRateDown(newValue, rowIndex);
					break;
					
				//地址
				case "addressf7" :
					// The selected address record's detailaddress is copied into the visible
					// address text field. Clearing the F7 leaves the previous text in place.
					DynamicObject addressF7 = (DynamicObject)changeSet[0].getNewValue();
					if (addressF7 != null) {
						this.getModel().setValue("address", addressF7.getString("detailaddress"));
					}
					break;
					
				case "provideraddressf7" :
					DynamicObject providerAddressF7 = (DynamicObject)changeSet[0].getNewValue();
					if (providerAddressF7 != null) {
						this.getModel().setValue("provideraddress", providerAddressF7.getString("detailaddress"));
					}
					break;
				case "settlecurrency" :
					this.changeSettleCurrency(oldValue, newValue);
					break;
				// 行类型
				case "linetype":
					// The two listed entity ids ignore line type switching altogether. continue
					// moves on to the next change in the set.
					String entityId = this.getView().getEntityId();
					// pm_xpurorderbill、pm_xspurorderbill 不处理行类型切换
					if("pm_xpurorderbill".equals(entityId) || "pm_xspurorderbill".equals(entityId)) {
						continue;
					}
					this.changeLineType(oldValue, newValue, rowIndex);
					break;
					
				// 预付
				case "isprepay" :
					// Toggling prepay immediately clears or defaults pretimepoint on that row and
					// sets whether it can be edited.
					if(newValue != null) {
						Boolean isprepay = (Boolean)newValue;
						setPreTimePointValueAndEnable(isprepay,rowIndex);
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * 切换行类型时，清空物料信息
	 * 
	 * @param oldValue 旧行类型
	 * @param newValue 新行类型
	 * @param rowIndex 分录行索引
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// 行类型不允许清空，恢复旧值
		if (oldValue != null && newValue == null) {
			// stopChange brackets the restore so that writing the old value back is not handled as
			// a new line type change, which would open another dialog.
			this.getPageCache().put("stopChange", "true");
			this.getModel().setValue("linetype", ((DynamicObject)oldValue).getPkValue(), rowIndex);
			this.getPageCache().put("stopChange", "false");
			return;
		}
		// 有源单的分录行不处理
		Long srcBillId = (Long)this.getModel().getValue("srcbillid", rowIndex);
		Long srcBillEntryId = (Long)this.getModel().getValue("srcbillentryid", rowIndex);
		if((srcBillId != null && !srcBillId.equals(0L)) || (srcBillEntryId != null && !srcBillEntryId.equals(0L))) {
			return;
		}
		// 弹出二次确认框，选择“是”，清空物料信息；选择“否”，保持行类型为旧值
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
		// The row index travels as the dialog's custom value, and the old line type id is kept
		// under CACHE_LINETYPE. confirmCallBack uses both: on Yes it clears the material, on No it
		// restores the old type.
		this.getView()
				.showConfirm(ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "PurOrderBillPlugin_37", "scmc-pm-formplugin"),
						"", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null,
						String.valueOf(rowIndex));
		// A missing old type is stored as null, so answering No restores an empty line type.
		this.getView().getPageCache().put(CACHE_LINETYPE,
				oldValue == null ? null : ((DynamicObject)oldValue).getPkValue().toString());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		int row = e.getRow();		
		
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject)model.getValue("org");
		// Every lookup below depends on the purchase org. With none selected, the method returns
		// and the lookup opens without the filters added here.
		if(org == null) {
			return;
		}
		DynamicObject supplier = (DynamicObject)model.getValue("supplier");
		DynamicObject providerSupplier = (DynamicObject)model.getValue("providersupplier");
		DynamicObject entryRecOrg = (DynamicObject)model.getValue("entryrecorg", row);
		
		switch (fieldKey) {
			case "supplier" :
				// Suppliers flagged purchasehold are excluded from the ordering supplier lookup.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("purchasehold", "=", false));
				break;
			case "warehouse" :
				// A warehouse can only be chosen once the row has a receiving org. Otherwise the
				// lookup is cancelled with a tip.
				if (entryRecOrg == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择收货组织", "PurOrderBillPlugin_0", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				break;
			case "owner" :
				String ownerType = (String) model.getValue("ownertype", row);
				// Only org-type owners are filtered. The candidates are the orgs related to the
				// row's receiving org, plus the receiving org itself when it is its own settlement
				// org. Example: receiving org 1000 settles to 1000 and has relations [2000, 3000],
				// giving [2000, 3000, 1000]. With no relations at all, the lookup falls back to
				// accounting orgs (fisaccounting).
				if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
					// 取收货组织的业务关系组织，收货组织本身为结算组织时也包含其本身
					List<Long> orgIds = new ArrayList<>();
					Long recOrgId = null;
					if(entryRecOrg != null) {
						recOrgId = (Long)entryRecOrg.getPkValue();
						Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
						if(orgRelation != null && orgRelation.get("orgId")!=null) {
							orgIds = (List<Long>)orgRelation.get("orgId");
						}
					}
					QFilter filter;
					if((orgIds == null || orgIds.isEmpty())) {
						filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
					} else {
						if(recOrgId != null) {
							Long recSettleOrg = this.getSettleOrg(recOrgId);
							if(recOrgId.equals(recSettleOrg)) {
								orgIds.add(recOrgId);
							}
						}
						filter = new QFilter("id", "in", orgIds);
					}
					showParameter.getListFilterParameter().getQFilters().add(filter);
				}
				break;
			case "addressf7" :
				if (supplier == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurOrderBillPlugin_29", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				// Order addresses are limited to non-invalid addresses of the ordering supplier.
				// setQFilters replaces any filters already on the lookup rather than adding to
				// them.
				QFilter id1 = new QFilter("supplierid", "in", supplier.getPkValue().toString());
				QFilter id2 = new QFilter("invalid", "=", false);
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
				break;
			case "provideraddressf7" :
				if (providerSupplier == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择供货供应商。", "PurOrderBillPlugin_28", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				QFilter id3 = new QFilter("supplierid", "in", providerSupplier.getPkValue().toString());
				QFilter id4 = new QFilter("invalid", "=", false);
				showParameter.getListFilterParameter().setQFilters(Arrays.asList(id3, id4));
				break;
			case "pricelist" :
				if (supplier == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择订货供应商。", "PurOrderBillPlugin_29", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				// A price list qualifies when it is audited, enabled and owned by the purchase
				// org. It must also be tied to this supplier or to supplierid 0, and have an entry
				// whose effective and expiry dates enclose the order's biztime. Matching ids are
				// loaded first, and the lookup is then limited to those ids.
				QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
				QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
				QFilter q3 = new QFilter("org", "=", org.getPkValue());
				Long[] supplierIds = new Long[] { (Long)supplier.getPkValue(), 0L };
				QFilter q4 = new QFilter("supplierid", "in", supplierIds);
				Date bizTime = (Date)this.getModel().getValue("biztime");
				QFilter q5 = new QFilter("priceentryentity.priceeffectdate", "<=", bizTime);
				QFilter q6 = new QFilter("priceentryentity.priceexpirydate", ">=", bizTime);
				Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("pm_purpricelist", "id,org,supplierid", new QFilter[] {q1,q2,q3,q4,q5,q6});
				if(loadFromCache != null) {
					QFilter q = new QFilter("id", "in", loadFromCache.keySet());
					showParameter.getListFilterParameter().getQFilters().add(q);
				}
				break;
				
			// 物料
			case "material" :
				// When opermaterctrl is on for this org, the mpscmm DataCtrlService builds the
				// allowed-material filter from the current bill. A null filter leaves the list
				// unrestricted.
				Boolean operMatControl = (Boolean)SysParamHelper.getSysParam4pm((Long)org.getPkValue(), OPERMATERCTRL);
				if (Boolean.TRUE.equals(operMatControl)) {
					QFilter allowMaterialQFilter = (QFilter)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "DataCtrlService", "getQfilter", new Object[] {this.getModel().getDataEntity(false), "pm_purorderbill", "billentry.material.masterid"});
					if (allowMaterialQFilter != null) {
						showParameter.getListFilterParameter().getQFilters().add(allowMaterialQFilter);
					}
				}
				break;
				
				//配置基本代码
			case "configuredcode" :
				// Configured codes are limited to those of the row material's master record. With
				// no material, or no master, the lookup is cancelled with a tip.
				DynamicObject material = (DynamicObject)this.getModel().getValue("material", row);
				if(material != null && material.getDynamicObject("masterid") != null) {
					QFilter qFilter = new QFilter("material", "=", material.getDynamicObject("masterid").getPkValue());
					showParameter.getListFilterParameter().getQFilters().add(qFilter);
				}
				else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "PurOrderBillPlugin_35", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void click(EventObject evt) {
		// Label clicks become clicks on the matching F7 control, so the user gets the address
		// lookup. A click on conbillnumber opens the purchase contract lookup instead.
		super.click(evt);
		Control c = (Control)evt.getSource();
		if (c.getKey().equalsIgnoreCase("provideraddress")) {
			BasedataEdit providerAddressF7 = (BasedataEdit)this.getControl("provideraddressf7");
			providerAddressF7.click();
		} else if (c.getKey().equalsIgnoreCase("address")) {
			BasedataEdit addressF7 = (BasedataEdit)this.getControl("addressf7");
			addressF7.click();
		} else if (c.getKey().equalsIgnoreCase("conbillnumber")) {
			showCoreBillF7();
		}
	}

	private void showCoreBillF7() {
		// The contract list opens for the current material row through ConmBillHelper. The
		// selection is handled later in closedCallBack's conmBill case.
		int currrow = this.getModel().getEntryCurrentRowIndex("billentry");
		String billtype = "conm_purcontractf7_1";
		ConmBillHelper.showConmBillF7(billtype,this.getView(),this.getPluginName(),currrow);
		
	}

	/**
	 * 操作前校验
	 *
	 * @param e 操作参数对象
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate)e.getSource();
		String operateKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		OperateOption option = operate.getOption();
		// 引价前校验组织
		if ("gainprice".equals(operateKey)) {
			// In reverse-calculation mode (inputamount), price fetching runs without the org check
			// and without setting the gainprice flag.
			if (isBackCalculate()) {
				return;
			}
			// gainprice = "1" tells changeSettleCurrency not to prompt while fetched prices change
			// the currency. afterDoOperation resets it to "0".
			this.getPageCache().put("gainprice", "1");
			DynamicObject org = (DynamicObject)model.getValue("org");
			if (org == null) {
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织", "PurOrderBillPlugin_5", "scmc-pm-formplugin"));
				return;
			}
		}
		if ("batchfillentry".equals(operateKey)) {
			// For discount and amount fields, the focus row's value is copied to it and every
			// later row except gift rows, and the standard batch fill is then cancelled. Example:
			// with 5 rows and focus on row 2, rows 2 to 4 get the value unless they are gifts.
			// Other fields fall through to the standard operation, and a null value returns
			// without cancelling.
			EntryGrid entry = this.getControl("billentry");
			String focusField = entry.getEntryState().getFocusField();
			int focusRow = entry.getEntryState().getFocusRow();

			List<String> fields = Arrays.asList("discounttype", "discountrate", "amount", "amountandtax");
			if (focusRow > -1 && fields.contains(focusField)) {
				Object value = this.getModel().getValue(focusField, focusRow);
				if (value == null) {
					return;
				}
				for (int i = focusRow; i < this.getModel().getEntryRowCount("billentry"); i++) {
					boolean isPresent = (Boolean)this.getModel().getValue("ispresent", i);
					if (isPresent) {
						continue;
					}
					this.getModel().setValue(focusField, value, i);
				}
				e.setCancel(true);
			}
		}
		
		
		String entity = this.getModel().getDataEntityType().getName();
		// 预付时点为采购合同的付款计划行不能删除
		if("pm_purorderbill".equals(entity) && "deleteentry_pay".equals(operateKey)) {
			EntryGrid entry = this.getControl("purbillentry_pay");
			// 选中的行号集合
			int[] selectRows = entry.getEntryState().getSelectedRows();

			// Each protected row in the selection shows a tip and cancels the operation, so none
			// of the selected payment rows is removed.
			for (int row : selectRows) {
				String preTimePoint = (String)this.getModel().getValue("pretimepoint", row);
				String paysrcbillentity = (String)this.getModel().getValue("paysrcbillentity", row);
				if(!StringUtils.isEmpty(preTimePoint) && PRETIMEPOINT_CONM.equals(preTimePoint) && !StringUtils.isEmpty(paysrcbillentity) && CONM_PURCONTRACT.equals(paysrcbillentity)) {
					this.getView().showTipNotification(ResManager.loadKDString("付款计划预付时点为采购合同不能删行。", "PurOrderBillPlugin_38", "scmc-pm-formplugin"));
					e.setCancel(true);
				}
			}
		}
		
		// 设置是否单据按履约支付
		if("payaccordsetting".equals(operateKey) && !"true".equals(option.getVariableValue("payaccordsetting", ""))) {
			// 根据当前是否允许超额付款弹出对应的二次确认框
			boolean isOverPay = (boolean)this.getModel().getValue("isallowoverpay");
			String billNo = (String)this.getModel().getValue("billno");
			
			String msg;
			// The message describes the switch direction from the current isallowoverpay value and
			// includes the bill number.
			if(isOverPay) {
				// “按履约支付”将由“是”更改为“否”，严格控制付款金额不允许超过单据价税合计，是否继续？
				msg = String.format(ResManager.loadKDString("%1$s单据“按履约支付”将由“是”更改为“否”，严格控制付款金额不允许超过单据价税合计，是否继续？","PurOrderBillPlugin_39","scmc-pm-formplugin"),billNo);
			} else {
				// “按履约支付”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？
				msg = String.format(ResManager.loadKDString("%1$s单据“按履约支付”将由“否”更改为“是”，允许付款金额超过单据价税合计，是否继续？","PurOrderBillPlugin_40","scmc-pm-formplugin"),billNo);
			}
			// 二次确认后再执行操作
			ConfirmCallBackListener listener = new ConfirmCallBackListener("payaccordsetting", this);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
			e.setCancel(true);
			return;
		}
		
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// 引价后按税率档案刷新税率，并处理赠品折扣
		if ("gainprice".equals(operateKey)) {
			// The flag is cleared before the tax rates are written, so later manual currency
			// changes prompt again.
			this.getPageCache().put("gainprice", "0");
			DynamicObject bill = (DynamicObject)this.getModel().getDataEntity(true);
			DynamicObjectCollection billEntry = (DynamicObjectCollection)bill.getDynamicObjectCollection("billentry");
			// Fetched prices may bring a new taxrateid, so each row's numeric taxrate is copied
			// from that record, or set to zero when the row has none. The writes go straight to
			// the data entity, so no change handlers run.
			for (int i = 0; i < billEntry.size(); i++) {
				DynamicObject entry = (DynamicObject)billEntry.get(i);
				DynamicObject taxRate = (DynamicObject)entry.getDynamicObject("taxrateid");
				BigDecimal taxRateValue;
				if (taxRate != null) {
					taxRateValue = taxRate.getBigDecimal("taxrate");
				} else {
					taxRateValue = BigDecimalUtil.ZERO;
				}
				entry.set("taxrate", taxRateValue);
			}
			this.gainPriceChangeIsPresent(bill);
		}
	}

	/**
	 * 引价后需要处理赠品和折扣。
	 */
	private void gainPriceChangeIsPresent(DynamicObject bill) {
		bill = (DynamicObject)this.getModel().getDataEntity(true);
		boolean isTax = bill.getBoolean("istax");
		DynamicObjectCollection billEntry = (DynamicObjectCollection)bill.getDynamicObjectCollection("billentry");
		for (int i = 0; i < billEntry.size(); i++) {
			DynamicObject entry = (DynamicObject)billEntry.get(i);
			BigDecimal price = entry.getBigDecimal("price");
			boolean isPresent = entry.getBoolean("ispresent");
			BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
			if (isPresent) {
				if (isTax) {
					if (BigDecimalUtil.isZero(priceAndTax)) {
						entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
						entry.set("discountrate", BigDecimal.ZERO);
					} else { 
						entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
						entry.set("discountrate", new BigDecimal(100));
					}
				} else {
					if (BigDecimalUtil.isZero(price)) {
						entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
						entry.set("discountrate", BigDecimal.ZERO);
					} else { 
						entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
						entry.set("discountrate", new BigDecimal(100));
					}
				}
			}
		}
		// 刷新折扣与金额
		calcAllAmount();
	}
	
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		if ("gendeliverplan".equals(itemKey)) {
			// Generating a delivery plan needs selected material rows, each with unit, quantity
			// and delivery date. Row numbers in the tips are 1-based, so index 0 is reported as
			// row 1.
			int[] selectRows = ((EntryGrid)this.getControl("billentry")).getSelectRows();
			if (selectRows == null || selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料明细。", "PurOrderBillPlugin_20", "scmc-pm-formplugin"));
				return;
			}
			
			IDataModel model = this.getModel();
			DynamicObject dataEntity = model.getDataEntity(true);
			DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
			boolean hasNullValue = false;
			// 存放空物资所在的行号
			List<Integer> rowIndexList = new ArrayList<>(16);
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
				BigDecimal qty = (BigDecimal)model.getValue("qty", rowIndex);
				Date deliverDate = (Date)model.getValue("deliverdate", rowIndex);
				if(unit == null || BigDecimalUtil.isBlank(qty) || deliverDate == null) {
					rowIndexList.add(rowIndex + 1);
					hasNullValue = true;
				}
			}
			if(hasNullValue && rowIndexList.size() > 0) {
				String tip = String.format(ResManager.loadKDString("第%1$s行物料、计量单位、数量和交货日期存在空值。", "PurOrderBillPlugin_21", "scmc-pm-formplugin"), rowIndexList);
				this.getView().showConfirm(ResManager.loadKDString("物料、计量单位、数量和交货日期存在空值。", "PurOrderBillPlugin_23", "scmc-pm-formplugin"), tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
				return;
			}
			// 是否存在已经生成交货计划的物资
			boolean deliverEntryisNotEmpty = false;
			// Reaching this loop means rowIndexList is still empty, so it now collects only rows
			// that already have delivery plans. If any do, the user must confirm before
			// generateDeliverPlan overwrites them through confirmCallBack.
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				DynamicObject billentry = (DynamicObject)billentrys.get(rowIndex);
				DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("purbillentry_deliver");
				if(deliverEntry != null && deliverEntry.size() > 0) {
					deliverEntryisNotEmpty = true;
					rowIndexList.add(rowIndex + 1);
				}
			}
			if(deliverEntryisNotEmpty && rowIndexList.size() > 0) {
				String tip = String.format(ResManager.loadKDString("第%1$s行物料已存在交货计划。", "PurOrderBillPlugin_24", "scmc-pm-formplugin"), rowIndexList);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, this);
				this.getView().showConfirm(ResManager.loadKDString("分录行物料已经存在交货计划，是否重新生成？", "PurOrderBillPlugin_25", "scmc-pm-formplugin"), tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				return;
			}
			this.generateDeliverPlan();
		}
		
		// 物流登记信息
		if ("bar_logistics".equals(itemKey)) {
			// The logistics record shares the order's id. If none exists, the form opens in add
			// mode with the order id and bill number as custom parameters; otherwise the existing
			// record opens for edit. Both cases open as a modal.
			Long orderId = (Long)this.getModel().getValue("id");
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("pm_logisticsinfo");

			QFilter filter = new QFilter("id", "=", orderId);
			DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("pm_logisticsinfo", "id",
					new QFilter[] {filter});
			if (object == null) {
				fsp.setStatus(OperationStatus.ADDNEW);
				fsp.setCustomParam("id", orderId);
				fsp.setCustomParam("billno", this.getModel().getValue("billno"));

			} else {
				fsp.setStatus(OperationStatus.EDIT);
				fsp.setPkId(object.getPkValue());
			}
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
		}

		// 执行情况报告
		if ("biz_billexecquery".equals(itemKey)) {
			showBillExecForm();
		}
		
		//历史价格查询
		if ("biz_hispricequery".equals(itemKey)) {
			showHistoryPriceForm();
		}
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		IDataModel model = this.getModel();
		String billcretype = this.getPageCache().get("billcretype");;
		// Only the import path fills defaults here. API-created bills are completed by
		// PurOrderBillHelper at the end, and other creation types are left alone.
		if (BillImportHelper.isImport(billcretype)) {
			// 根据默认单据类型和业务类型赋默认信息
			DynamicObject billType = (DynamicObject)model.getValue("billtype");
			DynamicObject bizType = (DynamicObject)model.getValue("biztype");
			// A business type is defaulted only when the bill has a bill type but no business
			// type. The default is found per bill type and memoised in tempCache for the rest of
			// this plugin's life.
			if (billType != null && bizType == null) {
				Long bizTypeId = (Long)tempCache.get(billType.getPkValue() + "-biztype");
				if (bizTypeId == null) {
					bizTypeId = BizTypeHelper.getDefaultBizType("pm_purorderbill", (Long)billType.getPkValue(), "pm_billtypeparameter");
					if (bizTypeId != null) {
						tempCache.put(billType.getPkValue() + "-biztype", bizTypeId);
					}
				}
				if (bizTypeId != null) {
					model.setValue("biztype", bizTypeId);
				}
			}
			
			// 导入时行类型为空，给行类型赋业务类型关联的默认行类型
			DynamicObject defaultLineType = null;
			// biztype is read again because it may have just been set above.
			bizType = (DynamicObject)model.getValue("biztype");
			if(bizType != null) {
				Long lineTypeId = BizTypeHelper.getDefaultLineType((Long)bizType.getPkValue());
				if (lineTypeId != null) {
					defaultLineType = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
				}
			}
			
			DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("billentry");
			DynamicObject org = (DynamicObject)model.getValue("org");
			// Without a purchase org, the method stops here, leaving rows, totals and the payment
			// plan as imported.
			if (org == null) {
				return;
			}
			Calendar instance = Calendar.getInstance();
			instance.set(11, 0);
			instance.set(12, 0);
			instance.set(13, 0);
			instance.set(14, 0);
			instance.getTime();
			Date biztime = (Date)model.getValue("biztime");
			Map<String, BigDecimal> totalAmountMap = null;
			
			if (billentrys != null) {
				for (int i = 0; i < billentrys.size(); i++) {
					DynamicObject billentry = (DynamicObject)billentrys.get(i);		
					DynamicObject unit = billentry.getDynamicObject("unit");
					DynamicObject owner = billentry.getDynamicObject("owner");
					DynamicObject lineType = billentry.getDynamicObject("linetype");
					if(lineType == null && defaultLineType != null) {
						billentry.set("linetype", defaultLineType);
					}
					// VMI business types make the header supplier the owner of every row. Other
					// types force org ownership and fill a missing owner from getOrgOwner.
					if(bizType!=null) {
						// VMI业务货主设置为供应商
						if(BizCategoryHelper.isVMI((Long)bizType.getPkValue())) {
							model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), i);
							model.setValue("owner", model.getValue("supplier"), i);
						} else {
							// 非VMI业务货主类型为组织
							model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue(), i);
							if(owner == null) {
								model.setValue("owner", getOrgOwner(i), i);
							}
						}
					}
					Date deliverdate = (Date)billentry.get("deliverdate");
					// A missing delivery date defaults to the order's biztime.
					if (deliverdate == null) {
						billentry.set("deliverdate", biztime);
					}
					BigDecimal qty = billentry.getBigDecimal("qty");
					BigDecimal baseQty = billentry.getBigDecimal("baseqty");
					// 不控制数量时，接收数量等于物料明细中的数量
					Boolean isControlQty = (Boolean)billentry.get("iscontrolqty");
					DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
					// Quantity-controlled rows need both rates before their limits are computed;
					// with either rate missing the row is left as imported. Uncontrolled rows get
					// zero rates and limits equal to the quantities, so qty 100 gives receive
					// limits of 100 and 100.
					if (isControlQty) {
						BigDecimal receiveRateUp = billentry.getBigDecimal("receiverateup");
						BigDecimal receiveRateDown = billentry.getBigDecimal("receiveratedown");
						if (receiveRateUp != null && receiveRateDown != null) {
							// 计算接收数量
							BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
							BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
							BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
							BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
							
							billentry.set("iscontrolqty", Boolean.TRUE);
							billentry.set("receiverateup", receiveRateUp);
							billentry.set("receiveratedown", receiveRateDown);
							billentry.set("receiveqtyup", receiveQtyUp);
							billentry.set("receiveqtydown", receiveQtyDown);
							billentry.set("receivebaseqtyup", receiveBaseQtyUp);
							billentry.set("receivebaseqtydown", receiveBaseQtyDown);
						}
					} else {
						billentry.set("receiverateup", BigDecimalUtil.ZERO);
						billentry.set("receiveratedown", BigDecimalUtil.ZERO);
						billentry.set("receiveqtyup", qty);
						billentry.set("receiveqtydown", qty);
						billentry.set("receivebaseqtyup", baseQty);
						billentry.set("receivebaseqtydown", baseQty);
					}
					
					// 根据含税、折扣处理赠品
					boolean isPresent = (boolean)billentry.get("ispresent");
					boolean isTax = (boolean) this.getModel().getValue("istax");
					if (isPresent) {
						if(isTax) {
							BigDecimal priceAndTax = billentry.getBigDecimal("priceandtax");
							if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
								billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billentry.set("discountrate", new BigDecimal("100"));
							}else {
								billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billentry.set("discountrate", BigDecimal.ZERO);
							}
						}else {
							BigDecimal price = billentry.getBigDecimal("price");
							if (price.compareTo(BigDecimal.ZERO) > 0) {
								billentry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billentry.set("discountrate", new BigDecimal("100"));
							}else {
								billentry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billentry.set("discountrate", BigDecimal.ZERO);
							}
						}
						
						billentry.set("amount", BigDecimalUtil.ZERO);
						billentry.set("curamount", BigDecimalUtil.ZERO);
						billentry.set("taxamount", BigDecimalUtil.ZERO);
						billentry.set("curtaxamount", BigDecimalUtil.ZERO);
						billentry.set("amountandtax", BigDecimalUtil.ZERO);
						billentry.set("curamountandtax", BigDecimalUtil.ZERO);
					}
				}
				// 刷新折扣与金额
				totalAmountMap = AmountHelper.calcAllAmount(model.getDataEntity(true), AmountPropertyKey.getInstance());
			}
			//导入时，需要手动计算折扣和总金额
			if(totalAmountMap == null) {
				model.setValue("totalamount", BigDecimalUtil.ZERO);
				model.setValue("totaltaxamount", BigDecimalUtil.ZERO);
				model.setValue("totalallamount", BigDecimalUtil.ZERO);
			} else {
				for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
					model.setValue(entry.getKey(), entry.getValue());
				}
			}

			//赋默认付款条件
			int entryRowCount = model.getEntryRowCount("purbillentry_pay");
			BigDecimal totalallamount = (BigDecimal) model.getValue("totalallamount");
			// The default payment plan is built from the pay condition only for a positive total.
			// Each pay row is then marked UPDATE and its pretimepoint normalised: non-prepay rows
			// get an empty value, and an empty value on a prepay row becomes "B".
			if(totalallamount!=null && totalallamount.compareTo(BigDecimal.ZERO) > 0) {
				AmountPlanHelper.changeAmountConditionForDynamicObject(PurOrderBillHelper.getPayPlanCommonText("pm_purorderbill"),this.getModel().getDataEntity(true));
				
				DynamicObjectCollection payEntrys = (DynamicObjectCollection)model.getValue("purbillentry_pay");
				Iterator payEntryIterator = payEntrys.iterator();
			
				// The nested loops walk the iterator and skip null entries. The method returns
				// once the iterator is exhausted, so nothing after this block runs on this path.
				while(true) {
					while (true) {
						DynamicObject entry;
						do {
							if (!payEntryIterator.hasNext()) {
								return;
							}

							entry = (DynamicObject)payEntryIterator.next();
						} while (entry == null);

						entry.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());
						Boolean isPreRec = (Boolean) entry.getBoolean("isprepay");
						if(isPreRec == null) {
							entry.set("isprepay", Boolean.FALSE);
						}
						if(isPreRec != null && !isPreRec.booleanValue()) {
							entry.set("pretimepoint", "");
						}
						else {
							String pretimepoint = entry.getString("pretimepoint");
							if(kd.bos.util.StringUtils.isEmpty(pretimepoint)) {
								entry.set("pretimepoint", "B");
							}
						}
					}
				}
			}
		} else if (BillImportHelper.isAPI(billcretype)) {
			// API-created bills are completed in one call on the whole data entity.
			DynamicObject bill = (DynamicObject)model.getDataEntity(true);
			PurOrderBillHelper.completeBillInfo(Collections.singletonList(bill));
		}
		
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();
		Map<String, Object> varMap = (Map<String, Object>) e.getVarMap();
		Object returnData = e.getReturnData();
		switch (id) {
			// 引用采购合同
			case "conmBill" :
				// ConmBillHelper writes the chosen contract into billentry. It reports "success",
				// which refreshes the grid, or "error", which gets a tip asking for a single row;
				// any other result is ignored.
				String msg = ConmBillHelper.closeConmBillF7(this.getModel(), "billentry", returnData);
				if ("success".equalsIgnoreCase(msg)) {
					this.getView().updateView("billentry");
				} else if ("error".equalsIgnoreCase(msg)) {
					String tip = String.format(ResManager.loadKDString("请选择单行数据。", "PurOrderBillPlugin_36", "scmc-pm-formplugin"));
					this.getView().showTipNotification(tip);
				}
			default :
				break;
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		switch (key) {
			case "gendeliverplan" :	
				// Yes rebuilds the delivery plans of the currently selected rows, replacing the
				// existing ones. Any other answer leaves them as they are.
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					this.generateDeliverPlan();
				}
				break;
			// 切换结算币，开关触发
			case "switchsettlecurrency" :
				DynamicObject newSettleCurrency = (DynamicObject)getModel().getValue("settlecurrency");
				// Yes converts prices at the exchange rate. No keeps the figures and recalculates
				// amounts only if the new currency's amount or price precision differs from the
				// old values cached before the dialog.
				if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
					this.confirmSettleCurrency(newSettleCurrency);
				} else {// 不开启联动重新计算价格，用户切换后精度变了，金额要重新计算
					if (Integer.parseInt(this.getPageCache().get("oldAmtprecision")) == newSettleCurrency
							.getInt(CUR_AMTPRECISION)
							&& Integer.parseInt(
									this.getPageCache().get("oldPriceprecision")) == newSettleCurrency.getInt(CUR_PRICEPRECISION)) {
						return;
					}
					this.calcAllAmount();
				}
				break;
			// 切换行类型时触发二次提示框清空物料行信息
			case CONFIRM_LINETYPE : {
				// The row index comes from the dialog's custom value. Yes clears material and
				// expense item. No restores the cached old line type inside beginInit/endInit so
				// no cascade runs, then refreshes the cell and drops the cache entry.
				String customVaule = messageBoxClosedEvent.getCustomVaule();
				if(StringUtils.isBlank(customVaule)){
					return;
				}
				int rowIndex = Integer.parseInt(customVaule);
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					this.getModel().setValue("material", null, rowIndex);
					this.getModel().setValue("expenseitem", null, rowIndex);
				} else {
					String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
					this.getModel().beginInit();
					this.getModel().setValue("linetype", lineTypeId==null ? null : Long.parseLong(lineTypeId), rowIndex);
					this.getModel().endInit();
					this.getView().updateView("linetype", rowIndex);
					this.getView().getPageCache().remove(CACHE_LINETYPE);
				}
				break;
			}
			case "payaccordsetting" :
				// Yes re-runs the operation with the variable that beforeDoOperation treats as
				// already confirmed.
				if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
					OperateOption option = OperateOption.create();
					option.setVariableValue("payaccordsetting", "true");
					this.getView().invokeOperation("payaccordsetting", option); 
				}
				break;
			default :
				break;
		}
	}
	
	/**
	 * 校验
	 *
	 * @param e 操作参数类事件对象
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		IDataModel model = this.getModel();
		switch (itemKey) {
			// 校验分录行是否选中行
			case "addrow_deliver" :
				// Adding a delivery row needs a focused material row, which afterAddRow uses to
				// fill the unit and the remaining quantity.
				AbstractGrid entryGrid = this.getControl("billentry");
				int focusRow = entryGrid.getEntryState().getFocusRow();
				if (focusRow == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择物料明细。", "PurOrderBillPlugin_1", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				break;
			case "draw" :
				// Drawing from other documents requires a purchase org. Without one, the click is
				// cancelled with a tip.
				DynamicObject org = (DynamicObject)model.getValue("org");
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurOrderBillPlugin_2", "scmc-pm-formplugin"));
					e.setCancel(true);
					return;
				}
				break;
			default :
				break;
		}
	}
	
	/**
	 * 单据复制后，将付款条件重新赋值，为了重新生成付款计划。
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Re-running the pay condition rebuilds the payment plan for the copy. With no condition,
		// the copied plan rows stay as they were.
		DynamicObject payCondition = (DynamicObject)this.getModel().getValue("paycondition");
		if (payCondition != null) {
			this.changePayCondition(payCondition);
		}
	}
	
	/**
	 * 按预付标识设置所有付款计划行的预付时点及其可编辑性
	 */
	private void setAllPreTimePoint() {
		DynamicObjectCollection payentrys = (DynamicObjectCollection)this.getModel().getValue("purbillentry_pay");
		
		// Used after the plan has been regenerated from a pay condition, when every row's value
		// and editability must be reset together.
		for(int i = 0; i < payentrys.size(); i++) {
			DynamicObject entry = (DynamicObject) payentrys.get(i);
			if(entry != null) {
				Boolean isprepay = (Boolean)entry.getBoolean("isprepay");
				setPreTimePointValueAndEnable(isprepay, i);
			}
		}
	}
	
	/**
	 * A null flag is handled like prepay. Only an explicit false clears pretimepoint and locks it;
	 * otherwise an empty value becomes "B" and the field stays editable.
	 */
	private void setPreTimePointValueAndEnable(Boolean isprepay,int rowIndex) {
		if(isprepay != null && !isprepay) {
			this.getModel().setValue("pretimepoint", "",rowIndex);
			this.getView().setEnable(false, rowIndex,"pretimepoint");
		}
		else {
			String pretimepoint = (String)this.getModel().getValue("pretimepoint",rowIndex);
			
			if(StringUtils.isEmpty(pretimepoint)) {
				this.getModel().setValue("pretimepoint", "B",rowIndex);
			}
			this.getView().setEnable(true, rowIndex,"pretimepoint");
		}
	}
	
	/**
	 * 非预付行清空预付时点，预付行预付时点为空时默认为B
	 */
	private void setPreTimePointValue() {
		DynamicObjectCollection payentrys = (DynamicObjectCollection)this.getModel().getValue("purbillentry_pay");
		
		// Value-only counterpart used on new bills. Editability is applied later at bind time.
		for(int i = 0; i < payentrys.size(); i++) {
			DynamicObject entry = (DynamicObject) payentrys.get(i);
			if(entry != null) {
				Boolean isprepay = (Boolean)entry.getBoolean("isprepay");
				if(isprepay != null && !isprepay) {
					this.getModel().setValue("pretimepoint", "",i);
				}
				else {
					String pretimepoint = (String)this.getModel().getValue("pretimepoint",i);
					
					if(StringUtils.isEmpty(pretimepoint)) {
						this.getModel().setValue("pretimepoint", "B",i);
					}
				}
			}
		}
	}
	
	
	/**
	 * Enable-only counterpart run in afterBindData, so stored values are never changed here.
	 * Prepay rows and rows with an unknown flag stay editable.
	 */
	private void setPreTimePointEnable() {
		DynamicObjectCollection payentrys = (DynamicObjectCollection)this.getModel().getValue("purbillentry_pay");
		
		for(int i = 0; i < payentrys.size(); i++) {
			DynamicObject entry = (DynamicObject) payentrys.get(i);
			if(entry != null) {
				Boolean isprepay = (Boolean)entry.getBoolean("isprepay");
				if(isprepay != null && !isprepay) {
					this.getView().setEnable(false, i,"pretimepoint");
				}
				else {
					this.getView().setEnable(true, i,"pretimepoint");
				}
			}
		}
	}
	
	/**
	 * 是否反算
	 */
	private boolean isBackCalculate() {
		// Reads the inputamount flag. When it is true, the gainprice checks and all settlement
		// currency handling are skipped.
		return ((Boolean) this.getModel().getValue("inputamount"));
	}

	/**
	 * 结算币变更
	 * 
	 * @param oldValue 旧结算币
	 * @param newValue 新结算币
	 */
	private void changeSettleCurrency(Object oldValue, Object newValue) {
		// 反算不进行处理
		if (isBackCalculate()) {
			return;
		}
		DynamicObject oldSettleCurrency = (DynamicObject)oldValue;
		DynamicObject newSettleCurrency = (DynamicObject)newValue;
		String entityName = this.getModel().getDataEntityType().getName();
		// 采购订单切换结算币时弹出确认框，引价、替换供应商时不弹出
		if (oldSettleCurrency != null && newSettleCurrency != null && entityName.equals("pm_purorderbill")
				&& (this.getPageCache().get("changeSupplier") == null
						|| this.getPageCache().get("changeSupplier").equals("0"))
				&& (this.getPageCache().get("gainprice") == null
						|| this.getPageCache().get("gainprice").equals("0"))) {
			// The prompt appears only on the standard purchase order, only when both old and new
			// currency exist, and only when the change does not come from a supplier switch or a
			// price fetch (those flags absent or "0"). The old currency's id, precisions and name
			// are cached first because confirmCallBack and confirmSettleCurrency read them back.
			this.getPageCache().put("oldSettleCurrency", String.valueOf(oldSettleCurrency.getPkValue()));
			this.getPageCache().put("oldAmtprecision", String.valueOf(oldSettleCurrency.getInt(CUR_AMTPRECISION)));
			this.getPageCache().put("oldPriceprecision", String.valueOf(oldSettleCurrency.getInt(CUR_PRICEPRECISION)));
			this.getPageCache().put("oldSettleCurrencyName", oldSettleCurrency.getString("name"));
			// The listener is bound by the class's type name. The answer comes back to
			// confirmCallBack under "switchsettlecurrency".
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("switchsettlecurrency",
					PurOrderBillPlugin.class.getTypeName());
			this.getView()
					.showConfirm(
							ResManager.loadKDString("切换结算币后，“单价”和“金额”是否重新计算（按照新旧币种间的汇率）？", "PurOrderBillPlugin_31",
									"scmc-pm-formplugin"),
							MessageBoxOptions.YesNo, confirmCallBack);
			return;
		}
		// On this silent path both flags are reset to "0", so the next manual currency change
		// prompts again. Amounts are recalculated unless both precisions are unchanged; when
		// either currency is missing, the recalculation always runs.
		this.getPageCache().put("changeSupplier", "0");
		this.getPageCache().put("gainprice", "0");
		if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
			if (oldSettleCurrency.getInt(CUR_PRICEPRECISION) == newSettleCurrency.getInt(CUR_PRICEPRECISION)
					&& oldSettleCurrency.getInt(CUR_AMTPRECISION) == newSettleCurrency.getInt(CUR_AMTPRECISION)) {
				return;
			}

		}
		this.calcAllAmount();
	}

	/**
	 * 根据汇率处理单价等值
	 * 
	 * @param newSettleCurrency 新结算币
	 */
	private void confirmSettleCurrency(DynamicObject newSettleCurrency) {
		DynamicObject exRateTable = (DynamicObject)this.getModel().getValue("exratetable");
		Date bizTime = (Date)this.getModel().getValue("exratedate");
		// The exchange rate stays zero when the bill has no exchange rate table, which is then
		// handled like a missing rate.
		BigDecimal exchange = BigDecimalUtil.ZERO;
		boolean isIndirectRate = false;
		if(exRateTable != null) {
			// The rate is looked up from the cached old currency to the new one, in the bill's
			// table, on exratedate. exchangetype decides whether it is applied as an indirect
			// rate.
			Map<String,Object> exRateMap = CurrencyHelper.getExRateMap(Long.valueOf(this.getPageCache().get("oldSettleCurrency")), (Long)newSettleCurrency.getPkValue(), (Long)exRateTable.getPkValue(), bizTime);
			exchange = (BigDecimal)exRateMap.get("exchangerate");
			isIndirectRate = ExchangeTypeEnum.isIndirectRate(exRateMap.get("exchangetype"));
		}
		// Without a usable rate nothing is converted. A tip names both currencies, and amounts are
		// recalculated only if the precisions differ.
		if (BigDecimalUtil.isBlank(exchange)) {
			String oldName = this.getPageCache().get("oldSettleCurrencyName");
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新。", "PurOrderBillPlugin_32",
							"scmc-pm-formplugin"), oldName, newSettleCurrency.getString("name")));
			if (Integer.parseInt(this.getPageCache().get("oldAmtprecision")) == newSettleCurrency
					.getInt(CUR_AMTPRECISION)
					&& Integer.parseInt(
							this.getPageCache().get("oldPriceprecision")) == newSettleCurrency.getInt(CUR_PRICEPRECISION)) {
				return;
			}
			this.calcAllAmount();
			return;
		}
		Boolean isTax = (Boolean)this.getModel().getValue("istax");
		// A missing new currency falls back to precision 10 for both prices and amounts.
		int pricePrecision = newSettleCurrency == null ? 10 : newSettleCurrency.getInt(CUR_PRICEPRECISION);
		int amtPrecision = newSettleCurrency == null ? 10 : newSettleCurrency.getInt(CUR_AMTPRECISION);
		String priceKey;
		// Tax-inclusive bills convert priceandtax, and other bills convert price.
		if (isTax) {
			priceKey = "priceandtax";
		} else {
			priceKey = "price";
		}
		this.setPriceAndDisCountRateByExRate(priceKey, exchange, isIndirectRate, pricePrecision, amtPrecision);
		
		int entryRowCount = this.getModel().getEntryRowCount("purbillentry_pay");
		// Payment amounts are converted only when the plan is amount-based, that is when ispayrate
		// is false. Rate-based rows are left as they are.
		boolean isPayRate = (boolean)this.getModel().getValue("ispayrate");
		if(!isPayRate) {
			for(int i=0; i<entryRowCount; i++) {
				BigDecimal payAmount = BigDecimalUtil.getNotNull(this.getModel().getValue("payamount", i));
				payAmount = AmountHelper.convertByExRate(payAmount, exchange, isIndirectRate, amtPrecision);
				this.getModel().setValue("payamount", payAmount, i);
			}
		}
		this.calcAllAmount();
	}

	/**
	 * 根据汇率计算单价，并同步调整折扣
	 * 
	 * @param priceKey 单价key
	 * @param exchange 汇率
	 * @param isIndirectRate 是否间接汇率
	 * @param pricePrecision 单价精度
	 * @param amtPrecision 金额精度
	 */
	private void setPriceAndDisCountRateByExRate(String priceKey, BigDecimal exchange, boolean isIndirectRate,
			int pricePrecision, int amtPrecision) {
		int entryRowCount = this.getModel().getEntryRowCount("billentry");
		// beginInit/endInit keep the price and discount writes from triggering change handlers row
		// by row.
		this.getModel().beginInit();
		for (int i = 0; i < entryRowCount; i++) {
			BigDecimal price = BigDecimalUtil.getNotNull(this.getModel().getValue(priceKey, i));
			
			price = AmountHelper.convertByExRate(price, exchange, isIndirectRate, pricePrecision);
			this.getModel().setValue(priceKey, price, i);

			// 同步更新折扣
			String discountType = (String)this.getModel().getValue("discounttype", i);
			// UNITDIS and FIXEDDIS discounts are converted at the same rate and price precision as
			// the price. Other discount types keep their rate unchanged.
			if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
					|| DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
				BigDecimal disCountRate = BigDecimalUtil.getNotNull(this.getModel().getValue("discountrate", i));
				disCountRate = AmountHelper.convertByExRate(disCountRate, exchange, isIndirectRate, pricePrecision);
				this.getModel().setValue("discountrate", disCountRate, i);
			}
		}
		this.getModel().endInit();
	}

	/**
	 * 初始化货主字段
	 * 
	 * @param supplierId 供应商Id
	 * @param rowIndex 分录行Index
	 */
	private void initOwner(Long orgId, Long supplierId, int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
		if(bizType != null) {
			// VMI业务货主类型设置为供应商，且不可修改
			if(BizCategoryHelper.isVMI((Long)bizType.getPkValue())) {
				model.setValue("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue(), rowIndex);
				this.getView().setEnable(false, rowIndex, "ownertype", "owner");
			}
		}
		
		// The owner type is read after the VMI override. Supplier-owned rows get the header
		// supplier, which may be null. Org-owned rows get the result of getOrgOwner, and any other
		// type keeps its current owner.
		String ownerType = (String) model.getValue("ownertype", rowIndex);
		// 按货主类型设置货主
		if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {
			model.setValue("owner", supplierId, rowIndex);
		} else if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
			// 根据需求组织和收货组织取默认货主
			model.setValue("owner", getOrgOwner(rowIndex), rowIndex);
		}
	}
	
	/**
	 * 改变分录需求组织同步货主
	 * 
	 * @param rowIndex 分录行Index
	 */
	private void changeEntryReqOrg(int rowIndex) {
		IDataModel model = this.getModel();
		// Only org-owned rows are re-derived, and only when a purchase org is set. Supplier-owned
		// rows keep the supplier.
		String ownerType = (String) model.getValue("ownertype", rowIndex);
		if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
			DynamicObject org = (DynamicObject)model.getValue("org");
			if (org == null) {
				return;
			}
			// 根据需求组织和收货组织重新取货主
			Long orgOwner = getOrgOwner(rowIndex);
			model.setValue("owner", orgOwner, rowIndex);
		}
	}

	/**
	 * 收货组织修改时，处理货主和收货仓库
	 * 
	 * @param rowIndex 分录行Index
	 */
	private void changeEntryRecOrg(int rowIndex) {
		IDataModel model = this.getModel();
		
		// The warehouse is cleared because it was chosen under the previous receiving org.
		model.setValue("warehouse", null, rowIndex);
		
		String ownerType = (String) model.getValue("ownertype", rowIndex);
		if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
			DynamicObject org = (DynamicObject)model.getValue("org");
			if (org == null) {
				return;
			}
			// 根据需求组织和收货组织重新取货主
			Long orgOwner = getOrgOwner(rowIndex);
			model.setValue("owner", orgOwner, rowIndex);
		}
	}

	/**
	 * 切换订货供应商时，清空实时价格表，同步付款条件和货主类型为供应商的货主
	 * 
	 * @param newValue 新供应商
	 */
	private void changeSupplier(Object newValue) {
		IDataModel model = this.getModel();
		DynamicObject supplier = newValue instanceof DynamicObject ? (DynamicObject)newValue : null;
		// 变更供应商清空实时价格表
		model.setValue("pricelist", null);
		// 付款条件取供应商的付款条件
		if (supplier != null) {
			// A supplier without a pay condition clears the field. changePayCondition then returns
			// without touching the existing plan rows.
			DynamicObject payCondtion = supplier.getDynamicObject("paycond");
			if (payCondtion == null) {
				model.setValue("paycondition", null);
			} else {
				model.setValue("paycondition", payCondtion.getPkValue());
			}
			// 按付款条件重新生成付款计划
			this.changePayCondition(payCondtion);
		}

		// 货主
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
		if (entrys == null || entrys.isEmpty()) {
			return;
		}
		// Owners are rewritten with fast property setters inside beginInit/endInit so no change
		// events fire, and the grid is refreshed afterwards. Clearing the supplier also clears the
		// owner of supplier-owned rows.
		DynamicObjectType entryType = entrys.get(0).getDynamicObjectType();
		DataEntityPropertyCollection properties = entryType.getProperties();
		DynamicProperty ownerTypeP = (DynamicProperty) properties.get("ownertype");
		DynamicProperty ownerP = (DynamicProperty) properties.get("owner");
		model.beginInit();
		for (DynamicObject entry : entrys) {
			// 货主类型为供应商时，替换货主为新供应商
			String ownerType = (String) ownerTypeP.getValueFast(entry);
			if (OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(ownerType)) {
				ownerP.setValueFast(entry, supplier);
			}
		}
		model.endInit();
		this.getView().updateView("billentry");
	}

	/**
	 * 换物料，合同关联信息和配置基本代码清空，并且重新根据物料的数量控制和日期控制赋值
	 * 
	 * @param oldValue 旧物料
	 * @param newValue 新物料
	 */
	private void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
		IDataModel model = this.getModel();

		// stopChange keeps the writes below from re-entering propertyChanged. As a result, the
		// iscontrolqty and rate handlers do not recompute receive quantities; those quantities are
		// simply reset to zero here.
		this.getPageCache().put("stopChange", "true");
		// The contract link and configured code are cleared only when a material is replaced, not
		// when the first material is entered.
		if (oldValue != null) {
			// 清空合同关联字段
			model.setValue("conbillnumber", null, rowIndex);
			model.setValue("conbillrownum", null, rowIndex);
			model.setValue("conbillid", 0, rowIndex);
			model.setValue("conbillentryid", 0, rowIndex);
			model.setValue("configuredcode", null, rowIndex);
		}

		if (newValue instanceof DynamicObject) {
			DynamicObject material = (DynamicObject)newValue;
			// 清空物流控制信息
			model.setValue("iscontrolqty", Boolean.FALSE, rowIndex);
			model.setValue("receiverateup", BigDecimal.ZERO, rowIndex);
			model.setValue("receiveratedown", BigDecimal.ZERO, rowIndex);
			model.setValue("receiveqtyup", BigDecimalUtil.ZERO, rowIndex);
			model.setValue("receiveqtydown", BigDecimalUtil.ZERO, rowIndex);
			model.setValue("receivebaseqtyup", BigDecimalUtil.ZERO, rowIndex);
			model.setValue("receivebaseqtydown", BigDecimalUtil.ZERO, rowIndex);
			boolean isControlQty = material.getBoolean("iscontrolqty");
			if (isControlQty) {
				BigDecimal receiveRateUp = material.getBigDecimal("receiverateup");
				BigDecimal receiveRateDown = material.getBigDecimal("receiveratedown");
				model.setValue("iscontrolqty", isControlQty, rowIndex);
				model.setValue("receiverateup", receiveRateUp, rowIndex);
				model.setValue("receiveratedown", receiveRateDown, rowIndex);
			}

			model.setValue("iscontrolday", Boolean.FALSE, rowIndex);
			model.setValue("receivedayup", 0, rowIndex);
			model.setValue("receivedaydown", 0, rowIndex);
			boolean isControlDay = material.getBoolean("iscontrolday");
			if (isControlDay) {
				int receiveDayUp = material.getInt("receivedayup");
				int receiveDayDown = material.getInt("receivedaydown");
				model.setValue("iscontrolday", isControlDay, rowIndex);
				model.setValue("receivedayup", receiveDayUp, rowIndex);
				model.setValue("receivedaydown", receiveDayDown, rowIndex);
			}
		}
		this.getPageCache().put("stopChange", "false");
	}

	// 辅助单位数量变更时，按物料的单位换算方向重算接收数量
	private void changeAuxQty(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		if (newValue instanceof BigDecimal) {
			DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
			DynamicObject auxUnit = (DynamicObject)model.getValue("auxunit", rowIndex);
			if (material != null && auxUnit != null) {
				DynamicObject master = material.getDynamicObject("masterid");
				if (master != null) {
					String unitConvertDir = master.getString("unitconvertdir");
					// Only materials whose conversion direction is U2ND_UINV or UINVANDU2ND
					// recompute. The limits are computed from the row's current qty and baseqty,
					// not from the auxiliary quantity itself.
					if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
							|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
						DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", rowIndex);
						DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", rowIndex);
						BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
						BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
						BigDecimal receiveRateUp = BigDecimalUtil
								.getNotNull(model.getValue("receiverateup", rowIndex));
						BigDecimal receiveRateDown = BigDecimalUtil
								.getNotNull(model.getValue("receiveratedown", rowIndex));
						// 计算接收数量
						BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
						BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
						BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
						BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
						model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
						model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
						model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
						model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
					}
				}
			}
		}
	}

	/**
	 * 改物料明细的数量，物流控制相应的接收数量自动变
	 * 
	 * @param newValue 新数量
	 * @param rowIndex 分录行Index
	 */
	private void changeQty(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", rowIndex);
		DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", rowIndex);		
		
		if (newValue instanceof BigDecimal) {
			
			// Limits in the entered unit use the new quantity; base-unit limits use the stored
			// baseqty. Each is rounded with its own unit's precision and rounding mode, and
			// missing rates are read as zero.
			BigDecimal qty = (BigDecimal)newValue;
			BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
			BigDecimal receiveRateUp = BigDecimalUtil.getNotNull(model.getValue("receiverateup", rowIndex));
			BigDecimal receiveRateDown = BigDecimalUtil.getNotNull(model.getValue("receiveratedown", rowIndex));

			BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
			BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
			
			BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
			BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
			model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
			model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
			
			model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
			model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);			
		}
	}

	/**
	 * 改单位，按新单位的精度和舍入规则重算接收数量
	 * 
	 * @param rowIndex 分录行Index
	 */
	private void changeUnit(int rowIndex) {
		// All four limits are recomputed from the stored quantities and rates, because the new
		// unit may round differently.
		IDataModel model = this.getModel();
		
		DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit", rowIndex);
		DynamicObject unit = (DynamicObject)this.getModel().getValue("unit", rowIndex);
		BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
		BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
		BigDecimal receiveRateUp = BigDecimalUtil.getNotNull(model.getValue("receiverateup", rowIndex));
		BigDecimal receiveRateDown = BigDecimalUtil.getNotNull(model.getValue("receiveratedown", rowIndex));
		
		BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
		BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
		
		BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
		BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
		
		model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
		model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
		
		model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
		model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
	}

	/**
	 * 物料或计量单位改变后，交货计划的计量单位重新取物料明细中的计量单位。
	 * 
	 * @param rowIndex 物料明细行Index
	 * @param clearPlanQty 清除计划数量
	 */
	private void changeDeliverUnit(int rowIndex, boolean clearPlanQty) {
		IDataModel model = this.getModel();

		DynamicObjectCollection purBillEntryDeliver = (DynamicObjectCollection)model.getValue("purbillentry_deliver");
		if (purBillEntryDeliver == null || purBillEntryDeliver.size() == 0) {
			return;
		}
		DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);

		// stopChange silences the planunit and planqty handlers. When clearPlanQty is set (a
		// material change), every planned quantity is zeroed. Otherwise a non-blank quantity is
		// re-rounded to the unit, so 10.456 becomes 10.46 for a unit with two decimals and half-up
		// rounding.
		this.getPageCache().put("stopChange", "true");
		for (int i = 0; i < purBillEntryDeliver.size(); i++) {
			DynamicObject entry = (DynamicObject)purBillEntryDeliver.get(i);
			model.setValue("planunit", unit, i);
			if (clearPlanQty) {
				model.setValue("planqty", BigDecimal.ZERO, i);
			} else if (unit != null) {
				BigDecimal planQty = entry.getBigDecimal("planqty");
				if (BigDecimalUtil.isNotBlank(planQty)) {
					planQty = planQty.setScale(BillQtyAndUnitHelper.getPrecision(unit),
							BillQtyAndUnitHelper.getUnitRoundingMode(unit));
					model.setValue("planqty", planQty, i);
				}
			}
		}
		this.getPageCache().put("stopChange", "false");
	}

	/**
	 * 勾选控制数量时按物料的接收比例计算接收数量；不勾选时接收比例置为零，接收数量等于物料明细上的数量
	 * 
	 * @param newValue 新值
	 * @param rowIndex 分录行index
	 */
	private void changeIsControlQty(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();

		if (newValue instanceof Boolean) {
			boolean isControlQty = (Boolean)newValue;
			BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
			BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));
			DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
			DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex);			
			// Nothing happens while the unit or base unit is missing.
			if(unit == null || baseUnit == null) {
				return;
			}
			model.beginInit();
			// Checked: the rates come from the row's material and the limits are computed from
			// them. Unchecked: the rates are zeroed and every limit equals the row quantity, so
			// qty 50 gives receiveqtyup and receiveqtydown of 50.
			if (isControlQty) {
				DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
				BigDecimal receiveRateUp = material.getBigDecimal("receiverateup");
				BigDecimal receiveRateDown = material.getBigDecimal("receiveratedown");
				// 计算接收数量
				BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
				BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
				BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
				BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
				model.setValue("receiverateup", receiveRateUp, rowIndex);
				model.setValue("receiveratedown", receiveRateDown, rowIndex);
				model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
				model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
				model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
				model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
			} else {
				model.setValue("receiverateup", BigDecimalUtil.ZERO, rowIndex);
				model.setValue("receiveratedown", BigDecimalUtil.ZERO, rowIndex);
				model.setValue("receiveqtyup", qty, rowIndex);
				model.setValue("receiveqtydown", qty, rowIndex);
				model.setValue("receivebaseqtyup", baseQty, rowIndex);
				model.setValue("receivebaseqtydown", baseQty, rowIndex);
			}
			model.endInit();
			// 默认值要更新才会展现出来
			IFormView view = this.getView();
			view.updateView("receiverateup", rowIndex);
			view.updateView("receiveratedown", rowIndex);
			view.updateView("receiveqtyup", rowIndex);
			view.updateView("receiveqtydown", rowIndex);
			view.updateView("receivebaseqtyup", rowIndex);
			view.updateView("receivebaseqtydown", rowIndex);
		}
	}

	/**
	 * 勾选上限金额时，自动将上限金额变为当前分录金额，不勾选则置为0
	 * 
	 * @param newValue 新值
	 * @param rowIndex 分录行Index
	 */
	private void changeIsControlAmount(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		if (newValue instanceof Boolean) {
			// Checked copies the row's amountandtax into amountup, and unchecked sets it to zero.
			if ((Boolean)newValue) {
				BigDecimal amountAndTax = (BigDecimal)model.getValue("amountandtax", rowIndex);
				model.setValue("amountup", amountAndTax, rowIndex);
			} else {
				model.setValue("amountup", BigDecimalUtil.ZERO, rowIndex);
			}
		}
	}

	/**
	 * 勾选控制日期时，误差天数引用物料上的
	 * 
	 * @param newValue 新值
	 */
	private void changeIsControlDay(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();

		if (newValue instanceof Boolean) {
			boolean isControlDay = (Boolean)newValue;
			DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
			if (material == null) {
				return;
			}
			model.beginInit();
			// When checked, the day tolerances come from the material. When unchecked, they are
			// reset to 0. Rows without a material are skipped.
			if (isControlDay) {
				BigDecimal receiveDayUp = material.getBigDecimal("receivedayup");
				BigDecimal receiveDayDown = material.getBigDecimal("receivedaydown");
				// 默认天数
				model.setValue("receivedayup", receiveDayUp, rowIndex);
				model.setValue("receivedaydown", receiveDayDown, rowIndex);
			} else {
				model.setValue("receivedayup", 0, rowIndex);
				model.setValue("receivedaydown", 0, rowIndex);
			}
			model.endInit();
			// 默认值要更新才会展现出来
			IFormView view = this.getView();
			view.updateView("receivedayup", rowIndex);
			view.updateView("receivedaydown", rowIndex);
		}
	}

	private void changeIsReceiveRateDown(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		// Recomputes only the lower limits, for both the entered and the base unit, from the new
		// lower rate. The method stops if either unit is missing.
		if (newValue instanceof BigDecimal) {
			BigDecimal receiveRateDown = (BigDecimal)newValue;	
			BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
			BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));			
			DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
			DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex);
			if(unit == null || baseUnit == null) {
				return;
			}
			BigDecimal receiveQtyDown = this.getReceiveQtyDown(qty, receiveRateDown, unit);
			
			BigDecimal receiveBaseQtyDown = this.getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);
			model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
			model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
		}
	}

	private void changeReceiveRateUp(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		// Upper-limit counterpart of changeIsReceiveRateDown, writing receiveqtyup and
		// receivebaseqtyup only.
		if (newValue instanceof BigDecimal) {
			BigDecimal receiveRateUp = (BigDecimal)newValue;	
			BigDecimal qty = BigDecimalUtil.getNotNull(model.getValue("qty", rowIndex));
			BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));			
			DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
			DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex);
			if(unit == null || baseUnit == null) {
				return;
			}
			BigDecimal receiveQtyUp = this.getReceiveQtyUp(qty, receiveRateUp, unit);
			
			BigDecimal receiveBaseQtyUp = this.getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
			model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
			model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
		}
	}

	/**
	 * 改变是否赠品
	 * 
	 * @param newValue 新值
	 * @param rowIndex 分录行Index
	 */
	private void changeIsPresent(Object newValue, int rowIndex) {
		if (newValue instanceof Boolean) {
			IDataModel model = this.getModel();
			boolean isPresent = (Boolean)newValue;
			boolean isTax = (Boolean) this.getModel().getValue("istax");
			
			// beginInit keeps the discount writes from firing price and discount handlers. The
			// caller recalculates amounts once afterwards.
			model.beginInit();
			if (isPresent) {
				BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
				BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);
				
				// A positive price gets DISRATE 100 and a zero price gets no discount. A negative
				// price leaves the discount as it was, while unchecking always clears it.
				if(isTax) {
					if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
						this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
						this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
					} else if(priceAndTax.compareTo(BigDecimal.ZERO) == 0) {
						this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
						this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
					}
				}else {
					if (price.compareTo(BigDecimal.ZERO) > 0) {
						this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
						this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
					} else if(price.compareTo(BigDecimal.ZERO) == 0) {
						this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
						this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
					}
				}
			} else {
				model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
				model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
			}
			model.endInit();
		}
	}

	private void changeTotalAllAmount(Object newValue) {
		// Any total change re-splits the payment plan. AmountPlanHelper receives the whole view,
		// so the new value itself is not passed on.
		AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
	}

	private void changePayCondition(Object newValue) {
		// A null condition leaves the plan alone. Otherwise the plan is rebuilt from the condition
		// and every row's pretimepoint is reset.
		if(newValue == null) {
			return;
		}
		AmountPlanHelper.changeAmountConditionForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
		this.setAllPreTimePoint();
	}

	private void changePayRate(Object newValue, int rowIndex) {
		AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
	}
	
	private void changePayAmount(Object newValue, int rowIndex) {
		AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()), this.getView());
	}

	
	/**
	 * 获取货主
	 * 
	 * @param rowIndex 分录行Index
	 * @return 货主组织ID
	 */
	private Long getOrgOwner(int rowIndex) {
		IDataModel model = this.getModel();
		Long ownerId = null;
		DynamicObject entryReqOrg = (DynamicObject)model.getValue("entryreqorg", rowIndex);
		DynamicObject entryRecOrg = (DynamicObject)model.getValue("entryrecorg", rowIndex);
		// Both the requisition org and the receiving org, with primary keys, are needed; otherwise
		// the row gets no owner.
		if (entryReqOrg == null || entryRecOrg == null || entryReqOrg.getPkValue() == null
				|| entryRecOrg.getPkValue() == null) {
			return ownerId;
		}
		Long reqOrgId = (Long)entryReqOrg.getPkValue();
		Long recOrgId = (Long)entryRecOrg.getPkValue();
		// Results are memoised per org pair in the page cache. An empty string records "no owner",
		// so the relation lookup is not repeated for that pair.
		String ownerCacheKey = reqOrgId + "&" + recOrgId + "&owner";
		// 前端页面缓存
		String ownerCache = this.getPageCache().get(ownerCacheKey);
		if (ownerCache != null) {
			if (StringUtils.isNotBlank(ownerCache)) {
				return Long.valueOf(ownerCache);
			}
			return null;
		}
		Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
		List<Long> orgIds = (List<Long>)orgRelation.get("orgId");
		// 需求组织的结算组织在收货组织的业务关系组织中时，取其为货主
		Long reqSettleId = this.getSettleOrg(reqOrgId);
		boolean findDefaultOwner = false;
		if (reqSettleId != null && orgIds != null && orgIds.contains(reqSettleId)) {
			ownerId = reqSettleId;
			findDefaultOwner = true;
		}
		if (!findDefaultOwner) {
			// 否则取业务关系中的默认组织
			List<Map<String, Object>> detailList = (List<Map<String, Object>>)orgRelation.get("data");
			if (detailList != null) {
				for (Map<String, Object> detailMap : detailList) {
					Boolean isDefault = (Boolean)detailMap.get("isDefault");
					if (isDefault != null && isDefault) {
						ownerId = (Long)detailMap.get("orgId");
						findDefaultOwner = true;
						break;
					}
				}
			}
		}
		if (ownerId != null) {
			this.getPageCache().put(ownerCacheKey, ownerId.toString());
		} else {
			this.getPageCache().put(ownerCacheKey, "");
		}
		return ownerId;
	}

	/**
	 * 获取付款组织
	 * 
	 * @param settleOrgId 结算组织
	 * @return 付款组织ID
	 */
	private Long getPayOrg(Long settleOrgId) {
		Long payOrgId = null;
		if (settleOrgId == null) {
			return payOrgId;
		}
		String cacheKey = settleOrgId + "&payorg";
		String cacheValue = this.getPageCache().get(cacheKey);
		if (cacheValue == null) {
			payOrgId = OrgHelper.getToOrg("10", "08", settleOrgId, true);
			if (payOrgId == null) {
				this.getPageCache().put(cacheKey, "");
			} else {
				this.getPageCache().put(cacheKey, payOrgId.toString());
			}
		} else {
			if (StringUtils.isNotBlank(cacheValue)) {
				payOrgId = Long.valueOf(cacheValue);
			}
		}
		return payOrgId;
	}

	/**
	 * 根据组织获取结算组织
	 * 
	 * @param orgId 组织ID
	 * @return 结算组织ID
	 */
	private Long getSettleOrg(Long orgId) {
		if (orgId == null) {
			return null;
		}
		// Uses the same memo scheme as getOrgOwner. The company id from OrgHelper.getCompanyByOrg
		// is cached, and "" marks an org without one.
		String cacheKey = orgId + "&settleorg";
		String settleOrgCache = this.getPageCache().get(cacheKey);
		if (settleOrgCache != null) {
			if (StringUtils.isNotBlank(settleOrgCache)) {
				return Long.valueOf(settleOrgCache);
			}
			return null;
		}
		Map<String, Object> map = OrgHelper.getCompanyByOrg(orgId, false, true);
		if (map == null || map.get("id") == null) {
			this.getPageCache().put(cacheKey, "");
			return null;
		}
		Long settleOrgId = (Long)map.get("id");
		this.getPageCache().put(cacheKey, settleOrgId.toString());
		return settleOrgId;
	}
	
	/**
	 * 获取结算组织过滤器
	 * 
	 * @param orgId 组织ID
	 * @param reqOrgId 需求组织ID
	 * @return 结算组织过滤条件
	 */
	private QFilter getSettleOrgF7(Long orgId, Long reqOrgId) {
		QFilter qFilter1 = null;
		Long purSettleOrgId = this.getSettleOrg(orgId);
		if(purSettleOrgId != null) {
			qFilter1 = new QFilter("id", "=", purSettleOrgId); 
		}
		QFilter qFilter2 = null;
		Long reqSettleOrgId = this.getSettleOrg(reqOrgId);
		if(reqSettleOrgId != null) {
			qFilter2 = new QFilter("id", "=", reqSettleOrgId);
		}
		if(qFilter1 == null) return qFilter2;
		if(qFilter2 == null) return qFilter1;
		return qFilter1.or(qFilter2);
	}
	/**
	 * 生成交货计划
	 */
	private void generateDeliverPlan() {
		EntryGrid entryGrid = this.getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			DynamicObject billEntry = (DynamicObject) billentrys.get(rowIndex);
			DynamicObject unit = (DynamicObject) billEntry.getDynamicObject("unit");
			BigDecimal qty = (BigDecimal) billEntry.getBigDecimal("qty");
			Date deliverDate = (Date) billEntry.getDate("deliverdate");
			DynamicObjectCollection deliverEntry = billEntry.getDynamicObjectCollection("purbillentry_deliver");
			// The existing delivery rows of each selected material row are discarded. They are
			// replaced by a single row with seq 1 carrying the full quantity, unit and delivery
			// date, marked UPDATE. Edits go to the data entity, and one updateView refreshes the
			// grid.
			deliverEntry.clear();
			DynamicObject addNew = deliverEntry.addNew();
			addNew.set("seq", 1);
			addNew.set("planqty", qty);
			addNew.set("planunit", unit);
			addNew.set("plandeliverdate", deliverDate);
			addNew.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
		}
		
		this.getView().updateView("purbillentry_deliver");
	}
	
	/**
	 * 计算接收数量上限
	 * 
	 * @param qty 数量
	 * @param receiveRateUp 接收比例上限
	 * @return 接收数量上限
	 */
	private BigDecimal getReceiveQtyUp(BigDecimal qty, BigDecimal receiveRateUp, DynamicObject unit) {
		// The percentage rate is divided by 100, so 10 becomes 0.10, and applied with
		// BigDecimalUtil.getByGrowRate. The result is then rounded to the unit's precision with
		// the unit's rounding mode.
		return BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(receiveRateUp))
				.setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));
	}

	/**
	 * 计算接收数量下限
	 * 
	 * @param qty 数量
	 * @param receiveRateDown 接收比例下限
	 * @return 接收数量下限
	 */
	private BigDecimal getReceiveQtyDown(BigDecimal qty, BigDecimal receiveRateDown, DynamicObject unit) {
		// Lower-limit counterpart: the rate divided by 100 goes to BigDecimalUtil.getByReduceRate,
		// and the result is rounded the same way.
		return BigDecimalUtil.getByReduceRate(qty, BigDecimalUtil.div100(receiveRateDown))
				.setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));
	}

	/**
	 * 计算所有金额
	 */
	private void calcAllAmount() {
		IDataModel model = this.getModel();
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcAllAmount(model.getDataEntity(true),
				AmountPropertyKey.getInstance());
		// AmountHelper works on the data entity, so the grid is refreshed first. The returned
		// header totals are then set through the model, so a changed totalallamount reaches
		// propertyChanged and the payment plan.
		this.getView().updateView("billentry");
		for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
			model.setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 计算合计金额
	 */
	private void calcTotalAmount() {
		IDataModel model = this.getModel();
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcTotalAmount(model.getDataEntity(true));
		for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
			model.setValue(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * 执行情况报告，打开查看orm报表
	 */
	private void showBillExecForm() {
		IDataModel model = this.getView().getModel();
		String billId = String.valueOf(model.getValue("id"));
		String org = String.valueOf(((DynamicObject)model.getValue("org")).get("id"));
		Object fromDate = model.getValue("biztime");
		
		List<Long> ids= new ArrayList<>(1);
		ids.add(Long.valueOf(billId));
		
		ReportShowParameter formParam = new ReportShowParameter();
		formParam.setFormId("pm_purorderbillrpt_new");
		formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.getCustomParam().put("isFormBill", "1");
		FilterInfo filter = queryParam.getFilter();
		
		// The report is limited to this bill and its org, with start and end both set to biztime.
		// The three status codes are passed on as they are.
		filter.addFilterItem("selectbill", ids);//关联单据
		filter.addFilterItem("orgfield", org);//组织
		filter.addFilterItem("startdate", fromDate); // 开始
		filter.addFilterItem("enddate", fromDate); // 结束	
		filter.addFilterItem("billstatusfield", "A");
		filter.addFilterItem("rowstatusfield", "C");
		filter.addFilterItem("closestatusfield", "C");	
		formParam.setQueryParam(queryParam); // 设置报表查询参数（查询条件描述信息，自定义参数）
		this.getView().showForm(formParam);
	}
	
	 /**
     * 历史价格查询
     */
    private void showHistoryPriceForm() {
		// Requires selected rows that have a material. createShowFormParam can still stop the
		// report when biztime is empty.
		List<DynamicObject> rows = this.getSelectRow();
		if(CommonUtils.isNull(rows)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的物料明细分录行。","PurOrderBillPlugin_34","scmc-pm-formplugin"));
			return;
		}
		ReportShowParameter formParam = new ReportShowParameter();
		if(!this.createShowFormParam(rows, formParam)) return;
		this.getView().showForm(formParam);
	}
    
    private Boolean createShowFormParam(List<DynamicObject> rows, ReportShowParameter formParam) {
		IDataModel model = this.getView().getModel();
		Date billDate = model.getDataEntity().getDate("biztime");
		
		if(billDate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请录入“订单日期”。","PurOrderBillPlugin_33","scmc-pm-formplugin"));
			return Boolean.FALSE;
		}
		//设置报表名称和打开页面类型
		formParam.setFormId("pur_historicalprice_new");
		formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		
		// Materials are passed as master ids and deduplicated below, so two rows with the same
		// material query it once.
		List<Object> materialIds= new ArrayList<>(rows.size());
		rows.forEach(rowData->{
			DynamicObject material = rowData.getDynamicObject("material");
			if(material != null) {
				materialIds.add(material.getLong("masterid.id"));
			}
		});
					
		//设置开始日期，历史价格查询保留一年的
		Date fromDate = DateUtils.addYears(billDate, -1);
		fromDate = DateUtils.addDays(fromDate, 1);
				
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.getCustomParam().put("isFormBill", "1");
		FilterInfo filter = queryParam.getFilter();
		filter.addFilterItem("orgfield", this.getDynamicObjectId("org"));//组织
		filter.addFilterItem("biztypefield", this.getDynamicObjectId("biztype"));
		
		filter.addFilterItem("supplierfield", this.getDynamicObjectId("supplier"));//供应商
		filter.addFilterItem("deptfield", this.getDynamicObjectId("dept"));//部门
		filter.addFilterItem("operatorgroupfield", this.getDynamicObjectId("operatorgroup"));// 采购组
		filter.addFilterItem("operatorfield", this.getDynamicObjectId("operator"));// 采购员
		
		filter.addFilterItem("biztypefield", this.getDynamicObjectId("biztype"));
		filter.addFilterItem("virtualfield", Boolean.TRUE);
		filter.addFilterItem("startdate", fromDate);//开始日期
		filter.addFilterItem("enddate", billDate);// 结束
		filter.addFilterItem("materialfield", materialIds.stream().distinct().collect(Collectors.toList()));//物料编码
		
		// The price source filter is the bos_entityobject record for this form's entity id.
		filter.addFilterItem("pricesourceentityfield", BusinessDataServiceHelper.loadSingle(this.getView().getEntityId(),"bos_entityobject"));
		formParam.setQueryParam(queryParam); // 设置报表查询参数（查询条件描述信息，自定义参数）
    	return Boolean.TRUE;
	}
    
    /**
     * Returns the id of a header basedata field, or null when the field is empty, so unset filters
     * are passed as null.
     */
    private Object getDynamicObjectId(String id) {
		IDataModel model = this.getView().getModel();
		DynamicObject obj = (DynamicObject) model.getValue(id);
		if(null == obj) {
			return null;
		}
		else {
			return obj.get("id");
		}
	}
    
    /**
     * Returns null when no row is selected. Otherwise it returns only the selected rows that have
     * a material, which may be an empty list.
     */
    public List<DynamicObject> getSelectRow() {
		
		EntryGrid entryGrid = this.getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows==null || selectRows.length<1) {
			return null;
		}
		IDataModel model = this.getModel();
		DynamicObject dataEntity = (DynamicObject)model.getDataEntity(true);
		DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
		List<DynamicObject> rows = new ArrayList<>(selectRows.length);
		for(int i : selectRows) {
			DynamicObject dynamicObject = (DynamicObject) billentrys.get(i);
			DynamicObject material = dynamicObject.getDynamicObject("material");
			if(material != null) {
				rows.add(dynamicObject);
			}
		}
		return rows;
	}
	
}
