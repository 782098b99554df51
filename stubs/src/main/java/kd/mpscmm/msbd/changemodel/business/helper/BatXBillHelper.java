// Replacement for the supply-chain base module's batch change helper (kd.mpscmm.msbd): the change rows a caller
// chose are the ids in the option variable "selectRows", separated by commas. A batch change bill (pm_batx<bill>)
// changes rows (entry billentry) of its source bills (pm_<bill>); each of its rows (entry entryentity) names the
// source row (xsbillid, xsbillno, xsbillentryid, xsbillentryseq) and holds the row's values and, in the after-fields,
// the values it changes them to.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;

public class BatXBillHelper {

	/** The values a change row takes from its source row. */
	private static final List<String> COPIED = List.of("material", "materialname", "unit", "baseunit", "qty",
			"baseqty", "reqdate", "entryoperator", "entryoperatorgroup", "supplier", "auxpty", "entrycomment",
			"srcbillentity", "srcbillid", "srcbillentryid", "srcbillentryseq", "srcbillnumber");

	/** The ids of the chosen change rows; empty where none are chosen, which means all. */
	public static Set<Long> getSelectRows(OperateOption option) {
		Set<Long> rows = new HashSet<>();
		String selected = option == null ? null : option.getVariableValue("selectRows");
		if (selected != null) {
			for (String id : selected.split(",")) {
				if (!id.isBlank()) {
					rows.add(Long.valueOf(id.trim()));
				}
			}
		}
		return rows;
	}

	/**
	 * Adds a change row for each source row chosen on the source bills' list (the bill's id and its row's id): the
	 * row's values, the after-fields as they are now, and the link to the row.
	 */
	public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
		String sourceEntity = model.getDataEntityType().getName().replace("batx", "");
		model.beginInit();
		for (ListSelectedRow selected : returnData) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(), sourceEntity);
			DynamicObject source = bill == null ? null : bill.getDynamicObjectCollection("billentry").stream()
					.filter(row -> row.getPkValue().equals(selected.getEntryPrimaryKeyValue())).findFirst()
					.orElse(null);
			if (source == null) {
				continue;
			}
			int row = model.createNewEntryRow("entryentity");
			for (String field : COPIED) {
				model.setValue(field, source.get(field), row);
			}
			model.setValue("afterqty", source.get("qty"), row);
			model.setValue("afterbaseqty", source.get("baseqty"), row);
			model.setValue("afterreqdate", source.get("reqdate"), row);
			model.setValue("xsbillid", bill.getPkValue(), row);
			model.setValue("xsbillno", bill.getString("billno"), row);
			model.setValue("xsbillentryid", source.getPkValue(), row);
			model.setValue("xsbillentryseq", source.get("seq"), row);
			model.setValue("changestatus", BatChangeStatusEnum.NORMAL.getValue(), row);
		}
		model.endInit();
	}
}
