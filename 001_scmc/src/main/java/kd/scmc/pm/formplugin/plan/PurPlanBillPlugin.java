/*
 * Adds batch editing and row close/unclose handling to the purchase plan bill's "billentry" grid.
 * The "batchsetting" toolbar item opens the "pm_batchsetting" dialog modally, with a close
 * callback tagged "batchsetting". closedCallBack passes the returned map to setBatchSetValue,
 * which writes the values onto the rows selected at that moment. When a purchaser is given, its
 * purchase group is loaded as well. For "rowclose" and "rowunclose", beforeDoOperation passes the
 * selected row indexes to the operation, and afterDoOperation refreshes the view.
 */
package kd.scmc.pm.formplugin.plan;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 采购计划单据插件
 */
public class PurPlanBillPlugin extends AbstractBillPlugIn implements RowClickEventListener {

	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 分录物料明细工具栏
		Toolbar toolbar = (Toolbar) this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			// Toolbar clicks reach itemClick through this listener; without the toolbar no batch
			// setting is offered.
			toolbar.addItemClickListener(this);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "batchsetting": // 工具栏批量设置

			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// The dialog needs the org to filter purchasers, so it is not opened until one is set.
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurPlanBillPlugin_2",
						"scmc-pm-formplugin", new Object[0]));
				return;
			}

			// 获取选择行,判断是否选择行
			EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows == null || selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurPlanBillPlugin_0",
						"scmc-pm-formplugin", new Object[0]));
				return;
			}

			FormShowParameter fsp = new FormShowParameter();
			// 设置标识
			fsp.setFormId("pm_batchsetting");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			// 设置返回值
			fsp.setCloseCallBack(new CloseCallBack(this, "batchsetting"));

			this.getView().showForm(fsp);
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof FormOperate) {
			FormOperate operate = (FormOperate) source;
			String key = operate.getOperateKey();

			// The selection is read for every form operation, but it is used only by the row close
			// and unclose cases.
			EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
			int[] selectRows = entryGrid.getSelectRows();

			switch (key) {
			case "rowclose": // 关闭
			case "rowunclose": // 反关闭
				// 获取要处理行分录
				if (selectRows == null || selectRows.length == 0) {
					String tip = ResManager.loadKDString("请选择要处理的物料明细行。", "PurPlanBillPlugin_1",
							"scmc-pm-formplugin", new Object[0]);
					this.getView().showTipNotification(tip);
					// Cancelling stops the operation from running with no rows.
					args.setCancel(true);
					return;
				}
				// 处理选择参数为字符串
				StringBuilder rowStr = new StringBuilder(String.valueOf(selectRows[0]));
				for (int i = 1; i < selectRows.length; i++) {
					rowStr.append(',').append(String.valueOf(selectRows[i]));
				}
				// The operation reads the rows from the option variable "selectRows".
				operate.getOption().setVariableValue("selectRows", rowStr.toString());
				break;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		if (source instanceof FormOperate) {
			FormOperate operate = (FormOperate) source;
			String key = operate.getOperateKey();
			switch (key) {
			case "rowclose": // 关闭
			case "rowunclose": // 反关闭
				// Reloads the whole view so row status changes made by the operation are shown.
				this.getView().updateView();
				break;
			}
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();

		if ("batchsetting".equals(actionId)) { // 工具栏的批量设置

			// 获取返回值
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			// A null or empty map means the dialog was closed without confirming, so nothing
			// changes.
			if (returnData == null || returnData.size() == 0) {
				return;
			}

			// 批量设置
			setBatchSetValue(returnData);

			// 刷新分录面板
			this.getView().updateView("billentry");
		}
	}

	/**
	 * 批量设置的值
	 * 
	 * @param returnData 返回的批量设置
	 */
	private void setBatchSetValue(Map<String, Object> returnData) {
		// 获取选择行,判断是否选择行
		EntryGrid entryGrid = (EntryGrid) this.getControl("billentry");
		// Uses the selection at close time, not the selection when the dialog was opened.
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length < 1) {
			return;
		}

		// 采购员
		DynamicObject entryOperator = null;
		// 采购组
		DynamicObject operatorGroupDyObj = null;
		// 采购方式
		String purMethod = null;
		// 要求到货日期
		Date purDate = null;

		// 设置采购员和采购组
		Object entryOperatorDy = returnData.get("entryoperator");
		if (!CommonUtils.isNull(entryOperatorDy)) {
			entryOperator = (DynamicObject) entryOperatorDy;
			// The purchaser's "operatorgrpid" is used to load its purchase group, so each row's
			// group is set to match.
			Long OperatorGroupId = (Long) entryOperator.get("operatorgrpid");
			Map<Object, DynamicObject> operatorGroupMap = this.getOperatorGroup(OperatorGroupId);
			if (operatorGroupMap != null) {
				// The loaded map is keyed by primary key; if the group is not found, the group
				// stays null and rows keep their current group.
				operatorGroupDyObj = operatorGroupMap.get(entryOperator.get("operatorgrpid"));
			}
		}
		// 设置采购方式
		Object purMethodObj = returnData.get("purmethod");
		if (!CommonUtils.isNull(purMethodObj)) {
			purMethod = (String) purMethodObj;
		}
		// 设置要求到货日期
		Object date = returnData.get("purdate");
		if (!CommonUtils.isNull(date)) {
			purDate = (Date) date;
		}

		// Acts as a guard: if no usable value came back, the rows are not touched.
		if (entryOperator == null && purMethod == null && purDate == null) {
			return;
		}

		// 获取当前单据
		DynamicObject bill = (DynamicObject) this.getModel().getDataEntity(true);
		// 获取分录集合
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		DynamicObject entryDyObj;
		for (int row : selectRows) {
			// The grid's selected indexes are used directly as positions in the entry collection.
			// Values are set on the data entity rather than through the model, which is why
			// closedCallBack refreshes "billentry" afterwards.
			entryDyObj = ((DynamicObject) entrys.get(row));
			if (entryOperator != null) {
				entryDyObj.set("entryoperator", entryOperator);
				if (operatorGroupDyObj != null) {
					entryDyObj.set("entryoperatorgroup", operatorGroupDyObj);
				}
			}
			if (purMethod != null) {
				entryDyObj.set("purmethod", purMethod);
			}
			if (purDate != null) {
				entryDyObj.set("purdate", purDate);
			}
		}
	}

	/**
	 * 查询采购组
	 * 
	 * @param OperatorGroupId 采购组ID
	 * @return 采购组信息对象
	 */
	private Map<Object, DynamicObject> getOperatorGroup(Long OperatorGroupId) {
		// A purchaser without a group id gives null, and no group is set on the rows.
		if (OperatorGroupId == null) {
			return null;
		}
		Map<Object, DynamicObject> dyObjectMap;
		QFilter qFilter2 = new QFilter("id", "=", OperatorGroupId);
		dyObjectMap = (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter2 });
		// An empty result is returned as null, so callers need only one null check.
		if (dyObjectMap == null || dyObjectMap.size() <= 0) {
			return null;
		}
		return dyObjectMap;
	}
}
