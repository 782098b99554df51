// Replacement for the supply-chain base module's batch change helper (kd.mpscmm.msbd): the change rows a caller
// chose are the ids in the option variable "selectRows", separated by commas.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;

public class BatXBillHelper {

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
}
