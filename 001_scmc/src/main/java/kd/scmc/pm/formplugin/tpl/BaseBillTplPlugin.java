/*
 * Form plugin shared by purchase bills that keeps header and entry fields consistent while the
 * user edits. registerListener hooks this class onto the lookup fields, beforeF7Select narrows
 * each lookup to what the chosen org, bill type, business type, line type and material allow, and
 * afterF7Select copies a row's line type onto rows added by a multi-select. propertyChanged sends
 * real value changes to handlers that clear or recompute material, unit and quantity fields.
 * Business and line type changes first ask for confirmation and keep the old id in the page cache
 * so confirmCallBack can put it back on No. A "stopChange" page-cache flag set to "true" around
 * programmatic writes makes propertyChanged ignore those writes.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.MaterialHelper;
import kd.scmc.pm.enums.UnitConvertDirEnum;

/**
 * 采购单据模板插件
 */
public class BaseBillTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * Kept as a field so that zero quantities written in changeMaterial and the zero check in
	 * changeUnit use the same value.
	 */
	private final BigDecimal ZERO = BigDecimal.ZERO;
	/**
	 * 切换业务类型的回调ID
	 */
	private static final String CONFIRM_BIZTYPE = "confirm_biztype";
	/**
	 * Page-cache key holding the business type id as it was before a change, written by
	 * changeBizType and read by confirmCallBack when the user answers No.
	 */
	private static final String CACHE_BIZTYPE = "cache_biztype";
	/**
	 * Callback id for the line-type confirm dialog; the dialog's custom value carries the row
	 * index as text.
	 */
	private static final String CONFIRM_LINETYPE = "confirm_linetype";
	/**
	 * Page-cache key holding the line type id as it was before a change; a single key serves all
	 * rows, so only the most recent prompt's old value is kept.
	 */
	private static final String CACHE_LINETYPE = "cache_linetype";

	@Override
	public void registerListener(EventObject e) {
		// The parent registration runs first, then each control is looked up by key and
		// null-checked, so forms that lack a given field still open.
		super.registerListener(e);
		IFormView view = this.getView();
		// The entry toolbar routes its item clicks to this plugin.
		Toolbar toolbar = (Toolbar) view.getControl("tbmainentry");
		if (null != toolbar) {
			toolbar.addItemClickListener(this);
		}
		// 业务类型F7
		BasedataEdit bizTypeEdit = (BasedataEdit) view.getControl("biztype");
		if (null != bizTypeEdit) {
			bizTypeEdit.addBeforeF7SelectListener(this);
		}
		// 物料单元格F7
		BasedataEdit materialEdit = (BasedataEdit) view.getControl("material");
		// Material is the only field that also gets an after-select listener; afterF7Select uses
		// it to handle multi-row selections.
		if (null != materialEdit) {
			materialEdit.addBeforeF7SelectListener(this);
			materialEdit.addAfterF7SelectListener(this);
		}
		// 物料基本信息单元格F7过滤
		BasedataEdit materialMasterEdit = (BasedataEdit) view.getControl("materialmasterid");
		if (null != materialMasterEdit) {
			materialMasterEdit.addBeforeF7SelectListener(this);
		}
		// 单位单元格F7过滤
		BasedataEdit unitEdit = (BasedataEdit) view.getControl("unit");
		if (null != unitEdit) {
			unitEdit.addBeforeF7SelectListener(this);
		}
		// 物料版本F7过滤
		BasedataEdit materialversionEdit = (BasedataEdit) view.getControl("materialversion");
		if (null != materialversionEdit) {
			materialversionEdit.addBeforeF7SelectListener(this);
		}
		// 税率F7过滤
		BasedataEdit taxRateIDEdit = (BasedataEdit) view.getControl("taxrateid");
		if (null != taxRateIDEdit) {
			taxRateIDEdit.addBeforeF7SelectListener(this);
		}

		// Line type lookup; beforeF7Select refuses it until a business type is chosen.
		BasedataEdit entryBizType = (BasedataEdit) this.getView().getControl("linetype");
		if (null != entryBizType) {
			entryBizType.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults are applied in order: business type from the bill type, then line type from
		// that business type, then the current user, then the org's base currency.
		IDataModel model = this.getModel();
		// 默认业务类型
		DynamicObject billType = (DynamicObject) model.getValue("billtype");
		if (billType != null) {
			String formId = this.getView().getEntityId();
			// The default business type is looked up from the form id and the bill type id in the
			// "pm_billtypeparameter" table; a null result skips both the business type and the
			// line type defaults.
			Long bizTypeId = BizTypeHelper.getDefaultBizType(formId, (Long) billType.getPkValue(),
					"pm_billtypeparameter");
			if (bizTypeId != null) {
				// The business type is written in init mode so that changeBizType does not prompt
				// to clear entries on a brand-new bill.
				model.beginInit();
				getModel().setValue("biztype", bizTypeId);
				model.endInit();
				// 默认行类型
				Long lineType = BizTypeHelper.getDefaultLineType(bizTypeId);
				if (lineType != null) {
					// Only the rows that already exist at this point get the line type here; rows
					// added later get it in afterAddRow.
					int entryRowCount = model.getEntryRowCount("billentry");
					getPageCache().put("stopChange", "true");
					for (int i = 0; i < entryRowCount; i++) {
						model.setValue("linetype", lineType, i);
					}
					getPageCache().put("stopChange", "false");
				}
			}
		}
		long userId = UserServiceHelper.getCurrentUserId();
		// Every new bill gets the current user as its business user.
		model.setValue("bizuser", userId);
		// 组织的默认币别
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			// With no org, the currency is left empty; the earlier defaults have already been
			// applied.
			return;
		}
		Long orgId = (Long) org.getPkValue();
		Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		if (currencyAndExRateMap != null) {
			// 设置本位币
			model.setValue("currency", currencyAndExRateMap.get("baseCurrencyID"));
		}
	}

	/**
	 * 绑定数据前补全分录的物料名称
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Fills in a missing material name from the material's master record for every entry row,
		// before the form is shown.
		IDataModel model = this.getModel();
		DynamicObjectCollection billEntry = model.getDataEntity(true)
				.getDynamicObjectCollection("billentry");
		// 判空
		if (billEntry != null && !billEntry.isEmpty()) {
			// Writes are made in init mode and through the property objects directly, so filling
			// names does not run the field-change handlers.
			model.beginInit();

			// 物料信息
			DataEntityPropertyCollection properties = ((DynamicObject) billEntry.get(0)).getDynamicObjectType()
					.getProperties();
			DynamicProperty materialProp = (DynamicProperty) properties.get("material");
			DynamicProperty materialNameProp = (DynamicProperty) properties.get("materialname");
			for (DynamicObject entry : billEntry) {
				// 物料
				DynamicObject material = (DynamicObject) materialProp.getValueFast(entry);
				// 物料名称
				String materialName = (String) materialNameProp.getValueFast(entry);
				// An existing name is left as it is; only rows that have a material but a blank
				// name are filled.
				if (material != null && StringUtils.isBlank(materialName)) {
					DynamicObject masterid = material.getDynamicObject("masterid");
					if (masterid != null) {
						materialName = masterid.getLocaleString("name").toString();
						materialNameProp.setValueFast(entry, materialName);
					}
				}
			}
			model.endInit();
			// Clearing the changed flag keeps the bill from counting as edited just because names
			// were filled in on load.
			model.setDataChanged(false);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Programmatic writes wrapped in the "stopChange" flag (line type restores and defaults)
		// end here, so they never open a confirm dialog.
		String stopChange = getPageCache().get("stopChange");
		if ("true".equals(stopChange)) {
			return;
		}
		// The same field key applies to every entry in the change set; only the row index and the
		// values differ.
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Each no-change test below skips only its own entry, so entries later in the change set
		// are still handled.
		for (int i = 0; i < changeSet.length; i++) {
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			// 如果值没有发生变更，则直接跳出
			if (newValue == null && oldValue == null) {
				continue;
			}
			// Equal non-null values count as no change.
			if (newValue != null && newValue.equals(oldValue)) {
				continue;
			}
			// Two lookup values count as the same when their primary keys match, even if they are
			// different object instances.
			if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
				if (((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
					continue;
				}
			}
			// Decimals are compared by value, so 1.0 replaced by 1.00 gives compareTo 0 and counts
			// as no change, while equals would see a difference in scale.
			if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
				if (((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
					continue;
				}
			}
			switch (fieldKey) {
			case "material":
				changeMaterial(oldValue, newValue, rowIndex);
				break;
			case "auxqty":
				changeAuxQty(newValue, rowIndex);
				break;
			case "qty":
				changeQty(newValue, rowIndex);
				break;
			case "unit":
				changeUnit(newValue, rowIndex);
				break;
			case "biztype":
				changeBizType(oldValue, newValue);
				break;
			case "billtype":
				changeBillType(newValue);
				break;
			case "linetype":
				// The line-type prompt applies to every bill except the two entity ids listed
				// below.
				String entityId = this.getView().getEntityId();
				// 这两类单据不做行类型切换处理
				if (!"pm_xpurapplybill".equals(entityId)
						&& !"pm_xpurplanbill".equals(entityId)) {
					changeLineType(oldValue, newValue, rowIndex);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 行类型变更时提示是否清除当前分录物料信息
	 * 
	 * @param oldValue 修改前的值
	 * @param newValue 修改后的值
	 * @param rowIndex 行号
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// Clearing the line type is refused: the old id is written back with the flag set, so this
		// handler does not run again for the restore and no prompt is shown.
		if (oldValue != null && newValue == null) {
			// 清空时恢复原行类型，不再提示
			getPageCache().put("stopChange", "true");
			this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			getPageCache().put("stopChange", "false");
			return;
		}
		// A row that has a source bill or a source entry id (non-null and non-zero) keeps the new
		// line type without a prompt or any clearing of material.
		Long srcBillId = (Long) getModel().getValue("srcbillid", rowIndex);
		Long srcBillEntryId = (Long) getModel().getValue("srcbillentryid", rowIndex);
		if (((srcBillId != null) && (!srcBillId.equals(0L))) || ((srcBillEntryId != null) && (!srcBillEntryId.equals(0L)))) {
			return;
		}
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
		// The row index is passed as the dialog's custom value so that confirmCallBack knows which
		// row to clear or restore.
		this.getView().showConfirm(
				ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "BaseBillTplPlugin_16",
						"scmc-pm-formplugin", new Object[0]),
				"", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
		// The old id is cached after the dialog is requested; the answer arrives later in
		// confirmCallBack, which reads this entry back.
		this.getView().getPageCache().put(CACHE_LINETYPE,
				oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		IDataModel model = getModel();
		// Only rows added to "billentry" get a default line type; other entries are ignored.
		String entryName = e.getEntryProp().getName();
		// 物料信息
		if ("billentry".equals(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			// 业务类型
			DynamicObject bizType = (DynamicObject) model.getValue("biztype");
			// With no business type, or no default line type for it, new rows are left without a
			// line type.
			if (bizType == null) {
				return;
			}
			// 默认行类型
			Long lineTypeId = BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue());
			if (lineTypeId == null) {
				return;
			}
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				DynamicObject lineType = (DynamicObject) model.getValue("linetype", rowIndex);
				// Rows that already have a line type, such as copied rows, keep it; the default is
				// written with the flag set so no confirm dialog opens.
				if (lineType == null) {
					getPageCache().put("stopChange", "true");
					model.setValue("linetype", lineTypeId, rowIndex);
					getPageCache().put("stopChange", "false");
				}
			}
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// 切换业务类型为是删除所有单据行
		if (StringUtils.equals("confirm_biztype", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 删除当前所有行
				this.getModel().deleteEntryData("billentry");
				EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().findProperty("billentry");
				int defaultRows = entryProp.getDefaultRows();
				this.getModel().batchCreateNewEntryRow("billentry", defaultRows);
			} else {
				// 设置业务类型原来的数据
				String bizTypeId = this.getView().getPageCache().get(CACHE_BIZTYPE);
				// The restore is written in init mode and then pushed to the control with
				// updateView, so changeBizType does not prompt again for the restore.
				this.getModel().beginInit();
				this.getModel().setValue("biztype", bizTypeId == null ? null : Long.parseLong(bizTypeId));
				this.getModel().endInit();
				this.getView().updateView("biztype");
			}
		}
		// 修改行类型的分录物料为空
		if (StringUtils.equals(CONFIRM_LINETYPE, messageBoxClosedEvent.getCallBackId())) {
			String customVaule = messageBoxClosedEvent.getCustomVaule();
			// Without a row index in the custom value there is no row to act on, so the answer is
			// ignored.
			if (StringUtils.isBlank(customVaule)) {
				return;
			}
			int rowIndex = Integer.parseInt(customVaule);
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// This is an ordinary write, so it reaches propertyChanged's material branch, and
				// changeMaterial then clears the row's name, units and quantities.
				this.getModel().setValue("material", null, rowIndex);
			} else {
				// 取消 则设置行类型原来的数据
				String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
				// On No, the cached line type is written back to the same row in init mode and the
				// cell is refreshed.
				this.getModel().beginInit();
				this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
				this.getModel().endInit();
				this.getView().updateView("linetype", rowIndex);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Every lookup except org needs an org first, and every lookup except org and bill type
		// also needs a bill type; a missing one shows a tip and cancels the lookup.
		String fieldKey = e.getProperty().getName();
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
		if (!"org".equals(fieldKey)) {
			if (org == null) {
				// The tip uses the org field's display name from the form metadata, so it reads
				// the same as the field label.
				String localeValue = ((IDataEntityProperty) model.getDataEntityType().getProperties().get("org"))
						.getDisplayName().getLocaleValue();
				String message = String.format(ResManager.loadKDString("请选择%s。", "BaseBillTplPlugin_15",
						"scmc-pm-formplugin", new Object[0]), localeValue);
				this.getView().showTipNotification(message);
				e.setCancel(true);
				return;
			}
			if (billType == null) {
				if (!"billtype".equals(fieldKey)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "BaseBillTplPlugin_11",
							"scmc-pm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
			}
		}
		// The values below are read for the row the lookup was opened on; header lookups read them
		// from whatever row index the event reports.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String formId = this.getView().getEntityId();
		int rowIndex = e.getRow();
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		DynamicObject lineType = (DynamicObject) model.getValue("linetype", rowIndex);
		DynamicObject masterMaterial = material != null ? material.getDynamicObject("masterid")
				: null;
		DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
		Long billTypeId = billType == null ? null : (Long) billType.getPkValue();
		switch (fieldKey) {
		case "biztype":
			// Business types are limited to those set up for this form and bill type in
			// "pm_billtypeparameter"; a null list leaves the lookup without this filter.
			List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes(formId, billTypeId,
					"pm_billtypeparameter");
			if (bizTypeIds != null) {
				QFilter q1 = new QFilter("id", "in", bizTypeIds);
				showParameter.getListFilterParameter().getQFilters().add(q1);
			}
			break;
		// 行类型过滤
		case "linetype":

			if (bizType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "BaseBillTplPlugin_12",
						"scmc-pm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// Line types are limited to those set up for the chosen business type.
			List<Long> allLineTypes = BizTypeHelper.getAllLineTypes((Long) bizType.getPkValue());
			if (allLineTypes != null) {
				QFilter filter = new QFilter("id", "in", allLineTypes);
				showParameter.getListFilterParameter().getQFilters().add(filter);
			}
			break;
		// 物料过滤
		case "material":
			if (lineType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择行类型。", "BaseBillTplPlugin_14",
						"scmc-pm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// This reads the same line type value as lineType above; the material filters depend
			// on bill type, business type, line type and form id.
			DynamicObject entryBizType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
			List<QFilter> materialQFilters = MaterialHelper.getQFilterByLineType(billTypeId,
					bizType == null ? null : (Long) bizType.getPkValue(),
					entryBizType == null ? null : (Long) entryBizType.getPkValue(), formId, true);
			if (materialQFilters != null) {
				showParameter.getListFilterParameter().getQFilters().addAll(materialQFilters);
			}
			break;
		// 物料基本信息单元格F7过滤
		case "materialmasterid":
			// The material master lookup uses the same line-type check and the same filters as the
			// material lookup.
			if (lineType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择行类型。", "BaseBillTplPlugin_14",
						"scmc-pm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// 物料过滤器
			List<QFilter> filters = MaterialHelper.getQFilterByLineType(billTypeId,
					bizType == null ? null : (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), formId, true);
			if (filters != null) {
				showParameter.getListFilterParameter().getQFilters().addAll(filters);
			}
			break;
		// 单位F7
		case "unit":
			if (masterMaterial == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "BaseBillTplPlugin_9",
						"scmc-pm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			} else {
				// 基本单位
				DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
				// 基准单位ID
				long srcmuId = baseUnit == null ? 0L : (Long) baseUnit.getPkValue();
				Long masterMaterialId = (Long) masterMaterial.getPkValue();
				List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
				// Only the unit ids returned for this material master and base unit can be picked.
				QFilter qFilter = new QFilter("id", "in", unitIds);
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
			break;
		case "materialversion":
			if (masterMaterial == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "BaseBillTplPlugin_9",
						"scmc-pm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			} else {
				Long masterMaterialId = (Long) masterMaterial.getPkValue();
				// Versions are limited to those of the row's material master.
				QFilter qFilter = new QFilter("material", "=", masterMaterialId);
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
			break;
		case "taxrateid":
			// A tax rate is offered only while it is in force at the bill's business time:
			// activedate <= biztime and (expdate is null or expdate > biztime). For a rate active
			// from day 1 and expiring on day 10, a business time on day 9 includes it and one on
			// day 10 leaves it out.
			Date bizTime = (Date) model.getValue("biztime");
			// 税率开始日期过滤, 需要在bizTime之前, 或者等于
			QFilter activeQfilter = new QFilter("activedate", "<=", bizTime);
			QFilter expQfilter = new QFilter("expdate", ">", bizTime);
			QFilter expnullQfilter = QFilter.isNull("expdate");
			expQfilter = expnullQfilter.or(expQfilter);
			QFilter qFilter = expQfilter.and(activeQfilter);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
			break;
		}
	}

	/**
	 * 业务类型被改变时弹出提示框，确认后清除单据物料明细
	 * 
	 * @param oldValue
	 * @param newValue
	 */
	private void changeBizType(Object oldValue, Object newValue) {
		// The old value may be null when the business type was empty before the change.
		DynamicObject oldBizType = (DynamicObject) oldValue;
		String msg = ResManager.loadKDString("切换业务类型将清除当前单据物料明细信息，是否确认？", "BaseBillTplPlugin_10",
				"scmc-pm-formplugin", new Object[0]);
		MessageBoxOptions options = MessageBoxOptions.YesNo;
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_BIZTYPE, this);
		// The dialog's answer is handled in confirmCallBack under CONFIRM_BIZTYPE; the new
		// business type stays in the model until then.
		this.getView().showConfirm(msg, options, ConfirmTypes.Default, callBack);
		this.getView().getPageCache().put(CACHE_BIZTYPE,
				oldBizType == null ? null : oldBizType.getPkValue().toString());
	}

	/**
	 * 物料变更事件处理
	 * 
	 * @param oldValue 修改前的值
	 * @param newValue 修改后的值
	 * @param rowIndex 行号
	 */
	private void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
		// Every field that depends on the material is reset first, so a row whose material is
		// cleared (new value null) ends up fully blank.
		IDataModel model = getModel();
		// 设置扩展物料信息为空
		model.setValue("materialname", null, rowIndex); // 物料名称
		model.setValue("materialmasterid", null, rowIndex); // 物料id
		model.setValue("materialversion", null, rowIndex); // 物料版本号
		// 清空辅助属性
		model.setValue("auxpty", null, rowIndex);
		// 清空单位数量
		model.setValue("unit", null, rowIndex);
		model.setValue("auxunit", null, rowIndex);
		model.setValue("baseunit", null, rowIndex);
		// Quantities are reset to zero rather than null, so later conversions and the zero check
		// in changeUnit work on a defined value.
		model.setValue("qty", ZERO, rowIndex);
		model.setValue("auxqty", ZERO, rowIndex);
		model.setValue("baseqty", ZERO, rowIndex);

		// Only a real material refills the row: master id, name, auxiliary unit and base unit come
		// from the master record, and the unit comes from the material's purchase unit.
		if ((newValue instanceof DynamicObject)) {
			DynamicObject material = (DynamicObject) newValue;
			DynamicObject master = material.getDynamicObject("masterid");
			if (master != null) {
				model.setValue("materialmasterid", master.getPkValue(), rowIndex);
				model.setValue("materialname",
						master.getLocaleString("name") != null
								? master.getLocaleString("name").toString()
								: null,
						rowIndex);
				if (master.getDynamicObject("auxptyunit") != null) {
					model.setValue("auxunit",
							((DynamicObject) master.getDynamicObject("auxptyunit")).getPkValue(),
							rowIndex);
				}
				if (master.getDynamicObject("baseunit") != null) {
					model.setValue("baseunit",
							((DynamicObject) master.getDynamicObject("baseunit")).getPkValue(),
							rowIndex);
				}
			}
			// 采购单位
			if (material.getDynamicObject("purchaseunit") != null) {
				// Setting the unit is an ordinary write, so changeUnit runs next; with the
				// quantity just reset to zero it only rescales it and stops.
				model.setValue("unit",
						material.getDynamicObject("purchaseunit").getPkValue(), rowIndex);
			}
		}
	}

	/**
	 * 采购数量变更时，自动计算采购数量进制下的基本计量单位数量，和辅助单位数量
	 * 
	 * @param newValue 修改后的值
	 * @param rowIndex 行号
	 */
	private void changeQty(Object newValue, int rowIndex) {
		// Converts the new purchase quantity forward: purchase unit to base quantity, then base to
		// auxiliary quantity. For example, qty 10 in the purchase unit gives baseqty as 10
		// converted to the base unit, and auxqty is that base quantity converted to the auxiliary
		// unit.
		if ((newValue instanceof BigDecimal)) {
			IDataModel model = getModel();
			BigDecimal qty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			// Without a material or a purchase unit there is nothing to convert from, so the other
			// quantities are left as they are.
			if ((material == null) || (unit == null)) {
				return;
			}
			DynamicObject master = material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			// 基本数量
			model.beginInit();
			// A missing base unit is filled from the material master before converting, so rows
			// created without one still get a base quantity.
			if ((baseUnit == null) && (master != null)) {
				baseUnit = master.getDynamicObject("baseunit");
				if (baseUnit != null) {
					model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
				}
			}
			if ((baseUnit != null) && (master != null)) {
				Long masterId = (Long) master.getPkValue();
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
				model.setValue("baseqty", baseQty, rowIndex);
				// 辅助数量
				if (auxUnit != null) {
					// The auxiliary quantity is recomputed only when the master's unit conversion
					// direction is UINV_U2ND or UINVANDU2ND, the directions that go from the
					// inventory side to the second unit.
					String unitConvertDir = master.getString("unitconvertdir");
					if ((UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir))
							|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
						BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
						model.setValue("auxqty", auxQty, rowIndex);
					}
				}
			}
			// The writes were made in init mode, so the changed cells are refreshed on the view
			// explicitly.
			model.endInit();
			getView().updateView("baseunit", rowIndex);
			getView().updateView("baseqty", rowIndex);
			getView().updateView("auxqty", rowIndex);
		}
	}

	/**
	 * 单位变更触发进行数量的重算
	 * @param newValue 修改后的值
	 * @param rowIndex 行号
	 */
	private void changeUnit(Object newValue, int rowIndex) {
		// Reacts only to a real new unit; clearing the unit changes nothing.
		if ((newValue instanceof DynamicObject)) {
			// 采购单位
			DynamicObject unit = (DynamicObject) newValue;
			IDataModel model = getModel();
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			// 采购数量
			BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
			// 获取精度
			int precision = BillQtyAndUnitHelper.getPrecision(unit);
			// 精度类型
			int precisionaccount = BillQtyAndUnitHelper.getPrecisionType(unit);
			// 设置结果精度
			qty = qty.setScale(precision, precisionaccount);
			model.beginInit();
			// The rounded quantity is written in init mode, so writing it does not start changeQty
			// as well.
			model.setValue("qty", qty, rowIndex);
			model.endInit();
			// Without a material or with a zero quantity there is nothing to convert; only the
			// rescaled quantity is kept.
			if ((material == null) || qty == null || qty.compareTo(ZERO) == 0) {
				return;
			}
			DynamicObject master = material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			// 基本数量
			model.beginInit();
			if ((baseUnit == null) && (master != null)) {
				baseUnit = master.getDynamicObject("baseunit");
				if (baseUnit != null) {
					model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
				}
			}
			if ((baseUnit != null) && (master != null)) {
				Long masterId = (Long) master.getPkValue();
				BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
				model.setValue("baseqty", baseQty, rowIndex);
				// 辅助数量
				if (auxUnit != null) {
					// As in changeQty, the auxiliary quantity follows only for the UINV_U2ND and
					// UINVANDU2ND directions.
					String unitConvertDir = master.getString("unitconvertdir");
					if ((UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir))
							|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
						BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
						model.setValue("auxqty", auxQty, rowIndex);
					}
				}
			}
			model.endInit();
			getView().updateView("baseunit", rowIndex);
			getView().updateView("baseqty", rowIndex);
			getView().updateView("auxqty", rowIndex);
			// The purchase quantity is refreshed too, because its scale may have changed above.
			getView().updateView("qty", rowIndex);
		}
	}

	/**
	 * 采购辅助数量变更时，自动计算采购数量和采购数量进制下的基本计量单位数量
	 * @param newValue 修改后的值
	 * @param rowIndex 行号
	 */
	private void changeAuxQty(Object newValue, int rowIndex) {
		// Works in the opposite direction of changeQty: auxiliary quantity to base quantity, then
		// base quantity to purchase quantity, both through the material master's conversion.
		if ((newValue instanceof BigDecimal)) {
			IDataModel model = getModel();
			BigDecimal auxQty = (BigDecimal) newValue;
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
			if ((material == null) || (auxUnit == null)) {
				return;
			}
			DynamicObject master = material.getDynamicObject("masterid");
			DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			// This base unit fill-in happens outside init mode, unlike the same step in changeQty
			// and changeUnit.
			if ((baseUnit == null) && (master != null)) {
				baseUnit = master.getDynamicObject("baseunit");
				if (baseUnit != null) {
					model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
				}
			}
			if ((baseUnit != null) && (unit != null) && (master != null)) {
				Long masterId = (Long) master.getPkValue();
				String unitConvertDir = master.getString("unitconvertdir");
				// The back-conversion runs only for U2ND_UINV or UINVANDU2ND, the directions that
				// allow deriving inventory quantities from the second unit; for other directions
				// the auxiliary quantity stands alone.
				if ((UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir))
						|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
					BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, auxUnit, auxQty, baseUnit);
					BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, unit);
					// Both results are written in init mode, so the new quantity does not start
					// changeQty and overwrite the auxiliary quantity that was just entered.
					model.beginInit();
					model.setValue("baseqty", baseQty, rowIndex);
					model.setValue("qty", qty, rowIndex);
					model.endInit();
				}
			}
		}
	}

	/**
     * 监听物料F7选择事件
     * <p>
     * 多选物料时，新增行沿用当前行的行类型
     * <p>
     * @param e afterF7Select
     */
	@Override
	public void afterF7Select(AfterF7SelectEvent e) {
		Control source = (Control) e.getSource();
		// Only the material lookup is handled; the other fields register only before-select
		// listeners.
		String key = source.getKey();
		if ("material".equals(key)) {
			// 本次选择开始行
			int currentRowIndex = e.getCurrentRowIndex();
			ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
			// 获取当前物料行的行类型
			DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype",
					currentRowIndex);
			Long lineTypeID = lineType == null ? null : (Long) lineType.getPkValue();
			// For example, starting at row 3 with 4 materials selected, rows 4, 5 and 6 get row
			// 3's line type, which may be null if row 3 had none.
			if (listSelectedRowCollection.size() > 1) {
				for (int i = 1; i < listSelectedRowCollection.size(); i++) {
					// 设置行类型时不触发切换提示
					getPageCache().put("stopChange", "true");
					// Each write is wrapped in the flag so that changeLineType does not prompt or
					// clear the material on the rows that were just filled.
					this.getModel().setValue("linetype", lineTypeID, (i + currentRowIndex));
					getPageCache().put("stopChange", "false");
				}
			}
		}
	}

	/**
     * 切换单据类型时自动设置默认业务类型
     * <p>
     * @param newValue
     */
	private void changeBillType(Object newValue) {
		// Clearing the bill type leaves the business type unchanged.
		if (newValue instanceof DynamicObject) {
			Long billTypeId = (Long) ((DynamicObject) newValue).getPkValue();
			String formId = this.getView().getEntityId();
			Long defaultBizType = BizTypeHelper.getDefaultBizType(formId, billTypeId,
					"pm_billtypeparameter");
			// This is an ordinary write, so a changed business type goes through propertyChanged
			// and can raise the confirm prompt from changeBizType; a null default also clears the
			// business type.
			getModel().setValue("biztype", defaultBizType);
		}
	}
}
