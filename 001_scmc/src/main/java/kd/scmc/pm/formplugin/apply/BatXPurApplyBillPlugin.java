/*
 * Drives the entry grid of a purchase-application change bill whose rows are taken from audited
 * purchase-application entries. Clicking xsbillno opens a filtered list of candidate entries. The
 * chosen rows come back through closedCallBack under the action id batchange_callback, and
 * BatXBillHelper adds them to the grid. propertyChanged reacts to two edits: a new afterqty is
 * converted to a base-unit quantity, and a blanked xsbillno wipes the row's linked fields. The
 * page-cache key stopChange is shared by these paths, and while it holds "true", propertyChanged
 * ignores every change.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 替代采购申请单变更 单据插件
 */
public class BatXPurApplyBillPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener {

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// Registers this plugin for clicks on the xsbillno control, which routes them to click.
		addClickListeners(new String[] { "xsbillno" });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Bills created by import skip all field reactions; BillImportHelper decides this from the
		// billcretype value kept in the page cache.
		String billcretype = (String) this.getPageCache().get("billcretype");
		if (BillImportHelper.isImport(billcretype)) {
			return;
		}
		// The xsbillno branch below sets this flag to "true" while it clears a row. Its setValue
		// calls, such as setting afterqty to zero, then return here at once instead of running
		// their own handling.
		String stopChange = (String) this.getPageCache().get("stopChange");
		if("true".equals(stopChange)){
			return;
		}
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();

		// When no purchasing organization is chosen, every field change is dropped with a tip
		// before any per-row handling.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择采购组织。", "PurOrderBatChangeBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
			return;
		}
		// A change set can hold several rows, and each is handled with its own new value and row
		// index.
		for (int i = 0; i < changeSet.length; i++) {
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			switch (fieldKey) {
			case "afterqty":
				changeAfterQty((BigDecimal) newValue, rowIndex);
				break;
			case "xsbillno":
				// 清除替代单号时，同时清空相关字段
				if(StringUtils.isBlank(newValue)) {
					this.getPageCache().put("stopChange", "true");
					
					this.getModel().setValue("xsbillentryid", null, rowIndex);
					this.getModel().setValue("xsbillid", null, rowIndex);
					this.getModel().setValue("xsbillentryseq", null, rowIndex);
					this.getModel().setValue("entryoperator", null, rowIndex);
					this.getModel().setValue("entryoperatorgroup", null, rowIndex);
					this.getModel().setValue("supplier", null, rowIndex);
					this.getModel().setValue("auxpty", null, rowIndex);
					this.getModel().setValue("entrycomment", null, rowIndex);

					// Material, quantities, dates and the source-bill links are reset together, so
					// nothing taken from the former entry is left behind.
					this.getModel().setValue("material",null, rowIndex);
					this.getModel().setValue("materialname",null, rowIndex);
					this.getModel().setValue("afterqty",BigDecimal.ZERO, rowIndex);
					this.getModel().setValue("unit",null, rowIndex);
					this.getModel().setValue("baseqty",null, rowIndex);
					this.getModel().setValue("qty",BigDecimal.ZERO, rowIndex);
					this.getModel().setValue("afterbaseqty",BigDecimal.ZERO, rowIndex);
					this.getModel().setValue("baseqty",BigDecimal.ZERO, rowIndex);
					this.getModel().setValue("reqdate",null, rowIndex);					
					this.getModel().setValue("afterreqdate",null, rowIndex);
					
					this.getModel().setValue("srcbillentity",null, rowIndex);
					this.getModel().setValue("srcbillentryid",null, rowIndex);
					this.getModel().setValue("srcbillentryseq",null, rowIndex);
					this.getModel().setValue("srcbillid",null, rowIndex);
					this.getModel().setValue("srcbillnumber",null, rowIndex);
					this.getModel().setValue("entrycomment",null, rowIndex);
					// The flag is lowered again so that later edits are processed normally.
					this.getPageCache().put("stopChange", "false");
				}
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control control = (Control) evt.getSource();
		// Only the xsbillno control opens the picker, and the key comparison ignores case.
		if (control.getKey().equalsIgnoreCase("xsbillno")) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择采购组织。", "PurOrderBatChangeBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
				return;
			}
			Long orgId = (Long) org.getPkValue();
			// Collects the entry ids that must not be offered again: first those already linked on
			// this bill's rows, then those linked on other bills of this type.
			List<Long> entryPks = new ArrayList<>(8);
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject entry : entrys) {
				Long entryId = (Long) entry.getLong("xsbillentryid");
				// A zero id marks a row with no linked entry, and such an id is not collected.
				if (entryId.longValue() != 0) {
					entryPks.add((Long) entry.getLong("xsbillentryid"));
				}
			}
			// 判断其他单据是否已添加了相同的替代申请单
			QFilter statusFilter = new QFilter("entryentity.changestatus", "=", BatChangeStatusEnum.NORMAL.getValue());
			// Only rows of other bills whose change status is NORMAL count. This bill's own id is
			// excluded when it has one, because its rows were already read from the model above.
			Object pkId = this.getModel().getDataEntity().getPkValue();
			if (pkId != null) {
				QFilter idFilter = new QFilter("id", "!=", pkId);
				statusFilter.and(idFilter);
			}
			DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_batxpurapplybill", "entryentity.xsbillentryid xsbillentryid", new QFilter[] { statusFilter }, null);
			try {
				if (ds != null) {
					for (Row row : ds) {
						entryPks.add(row.getLong("xsbillentryid"));
					}
				}
			} finally {
				// The DataSet is closed in the finally block, whether or not iterating over it
				// fails.
				if (ds != null)
					ds.close();
			}
			// Lists entries through the pm_purapplybill_bclayout list form, scoped to the chosen
			// organization.
			ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pm_purapplybill_bclayout", true);
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			listShowParameter.setUseOrgId(orgId);
			listShowParameter.setUseOrgIds(Collections.singletonList(orgId));
			// A candidate must be audited, not in change status B or B1, not closed or cancelled
			// at bill level, not row-closed, and not already in entryPks.
			filters.add(new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue()));
			filters.add(new QFilter("changestatus", "not in", Arrays.asList(new String[] { "B", "B1" })));
			filters.add(new QFilter("closestatus", "!=", BizCloseStatusEnum.CLOSE.getValue()));
			filters.add(new QFilter("cancelstatus", "!=", BizCancelStatusEnum.CANCEL.getValue()));
			filters.add(new QFilter("org", "=", orgId));
			filters.add(new QFilter("billentry.rowclosestatus", "!=", RowCloseStatusEnum.ROWCLOSE.getValue()));
			filters.add(new QFilter("billentry.id", "not in", entryPks));
			// This action id must match the one closedCallBack checks; otherwise the selection is
			// ignored.
			CloseCallBack closeCallBack = new CloseCallBack(this, "batchange_callback");
			listShowParameter.setCloseCallBack(closeCallBack);
			listShowParameter.setCustomParam("ismergerows", Boolean.FALSE);
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("batchange_callback".equals(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			// A null return leaves the grid untouched. Otherwise the helper appends rows built
			// from the selection, and the grid is refreshed so they show.
			if (returnData != null) {
				BatXBillHelper.addEntrysByReturnData(this.getModel(), returnData);
				this.getView().updateView("entryentity");
			}

		}
	}

	/**
	 * 根据物料、单位、调整后数量，计算调整后基本单位数量
	 *
	 * @param newValue
	 *            调整后数量
	 * @param rowIndex
	 *            行号
	 */
	private void changeAfterQty(BigDecimal newValue, int rowIndex) {

		IDataModel model = getModel();
		// 行物料
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		// 行单位
		DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
		// 行基本单位
		DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
		// 物料主档
		DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
		// When the row has no base unit, the material master's base unit is used and written back
		// to the row, so later conversions find it.
		if (baseUnit == null && master != null) {
			baseUnit = master.getDynamicObject("baseunit");
			if (baseUnit != null) {
				model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
			}
		}
		// The conversion needs the master, the entry unit and the base unit; if any is missing,
		// afterbaseqty keeps its old value. For example, if BillQtyAndUnitHelper reports the unit
		// as 12 base units, a new quantity of 3 gives afterbaseqty 36.
		if (baseUnit != null && master != null && unit != null) {
			BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv((Long) master.getPkValue(), unit, newValue, baseUnit);
			model.setValue("afterbaseqty", baseQty, rowIndex);
		}
	}
}
