// Replacement for the price model's operation plug-in of price lists and their adjustments (kd.mpscmm.msbd): a price
// list's adjust operation makes an adjustment of the rows chosen in the option "selectRows" (indexes, comma
// separated) and hands its id back in the option "adjustBillId"; an adjustment's audit puts its rows on their price
// lists.
package kd.mpscmm.msbd.pricemodel.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;

public class PriceAdjustOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		for (DynamicObject bill : e.getDataEntities()) {
			if (!"adjust".equals(e.getOperationKey())) {
				PriceAdjustHelper.applyAdjustBill(bill);
				continue;
			}
			String rows = getOption().getVariableValue("selectRows", "");
			Object adjustBillId = rows.isEmpty() ? null
					: PriceAdjustHelper.genAdjustBill(bill, Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt)
							.toArray());
			if (adjustBillId != null) {
				getOption().setVariableValue("adjustBillId", String.valueOf(adjustBillId));
			}
		}
	}
}
