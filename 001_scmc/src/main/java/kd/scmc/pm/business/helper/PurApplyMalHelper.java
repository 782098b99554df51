package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 采购申请单商城采购: buying requisition rows in the mall, across requisitions. Before the operation malpurchase the
 * chosen rows, by requisition (a requisition's id to its rows' ids), go into the operation's option as JSON
 * (malpurchaserows); with none chosen the operation is cancelled. After it the mall's purchase page (mal_purchase)
 * opens with them. The mall orders (mal_order) made from requisitions name them on their rows (entryentity.srcbillid);
 * the operation showmalorder lists those of the chosen requisitions.
 */
public class PurApplyMalHelper {

	private static final String ROWS = "malpurchaserows";

	/**
	 * Before the mall purchase from a requisition: its selected rows, all of them where none is selected; rows not
	 * saved yet have no id and are left out.
	 */
	public static void beforeMalPurchase(BeforeDoOperationEventArgs args, DynamicObject bill, int[] selectedRows) {
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
		List<String> entryIds = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			if (isChosen(selectedRows, i) && ((Long) entries.get(i).getPkValue()) != 0L) {
				entryIds.add(entries.get(i).getPkValue().toString());
			}
		}
		Map<String, List<String>> paramMap = new LinkedHashMap<>(1);
		if (!entryIds.isEmpty()) {
			paramMap.put(bill.getPkValue().toString(), entryIds);
		}
		beforeMalPurchase(args, paramMap);
	}

	/** Before the mall purchase of the chosen rows, a requisition's id to its rows' ids. */
	public static void beforeMalPurchase(BeforeDoOperationEventArgs args, Map<String, List<String>> paramMap) {
		if (paramMap.isEmpty()) {
			args.setCancel(true);
			args.setCancelMessage(ResManager.loadKDString("请选择要商城采购的物料明细。", "PurApplyMalHelper_0",
					"scmc-pm-business"));
			return;
		}
		((AbstractOperate) args.getSource()).getOption().setVariableValue(ROWS, JSON.toJSONString(paramMap));
	}

	/** The mall's purchase page with the chosen rows; null where the operation chose none or failed. */
	public static FormShowParameter getMalPurchaseShowParameter(AfterDoOperationEventArgs args) {
		OperateOption option = ((AbstractOperate) args.getSource()).getOption();
		if (!option.containsVariable(ROWS)
				|| args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
			return null;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("mal_purchase");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setCustomParam(ROWS, option.getVariableValue(ROWS));
		return parameter;
	}

	/**
	 * The list of the mall orders made from the requisition the form shows, or from those selected on the list; null
	 * where there is none.
	 */
	public static FormShowParameter getMalOrderShowParameter(AfterDoOperationEventArgs args) {
		IFormView view = ((AbstractOperate) args.getSource()).getView();
		List<Object> billIds = new ArrayList<>();
		if (view instanceof IListView) {
			for (ListSelectedRow row : ((IListView) view).getSelectedRows()) {
				billIds.add(row.getPrimaryKeyValue());
			}
		} else if (((Long) view.getModel().getDataEntity().getPkValue()) != 0L) {
			billIds.add(view.getModel().getDataEntity().getPkValue());
		}
		if (billIds.isEmpty()) {
			return null;
		}
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId("mal_order");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getListFilterParameter().getQFilters().add(new QFilter("entryentity.srcbillid", "in", billIds));
		return parameter;
	}

	private static boolean isChosen(int[] selectedRows, int row) {
		if (selectedRows == null || selectedRows.length == 0) {
			return true;
		}
		for (int selected : selectedRows) {
			if (selected == row) {
				return true;
			}
		}
		return false;
	}
}
