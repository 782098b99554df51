package kd.scmc.pm.vmi.business.service.settle.factory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * VMI结算工厂: the settle service of each settle type. Each first deletes the draft bills an earlier settlement of
 * the rows left unrecorded; a real-time settlement then settles the rows as they are, a cycle settlement what is not
 * yet joined (quantity less joined quantity), and a hand settlement the quantities and prices entered on the page
 * (the parameter "entryinfo": per row id, its fields and values).
 */
public class VMISettleFactory {

	private static final String[] MANUAL_FIELDS = { "qty", "baseqty", "auxqty", "price", "priceandtax",
			"amountandtax" };

	public static VMISettleService getInstance(VMISettleTypeEnum settleType) {
		if (settleType == null) {
			return null;
		}
		switch (settleType) {
		case CYCLE:
			return new CycleSettleService();
		case MANUAL:
			return new ManualSettleService();
		default:
			return new RealTimeSettleService();
		}
	}

	private static class RealTimeSettleService extends VMISettleService {

		@Override
		protected DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam) {
			deleteFailBill(settleParam);
			return settleBills;
		}

		@Override
		protected void afterDoSettleAction(VMISettleResult settleResult) {
		}
	}

	private static class CycleSettleService extends RealTimeSettleService {

		@Override
		protected DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam) {
			super.beforeDoSettleAction(settleBills, settleParam);
			for (DynamicObject bill : settleBills) {
				for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
					for (String qty : new String[] { "qty", "baseqty", "auxqty" }) {
						entry.set(qty, entry.getBigDecimal(qty).subtract(entry.getBigDecimal("join" + qty)));
					}
				}
			}
			return settleBills;
		}
	}

	private static class ManualSettleService extends RealTimeSettleService {

		@Override
		@SuppressWarnings("unchecked")
		protected DynamicObject[] beforeDoSettleAction(DynamicObject[] settleBills, VMISettleParam settleParam) {
			super.beforeDoSettleAction(settleBills, settleParam);
			Map<String, String> param = settleParam.getParam();
			Map<String, Object> entryInfo = param == null || param.get("entryinfo") == null ? new HashMap<>()
					: SerializationUtils.fromJsonString(param.get("entryinfo"), HashMap.class);
			for (DynamicObject bill : settleBills) {
				for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
					Map<String, Object> values = (Map<String, Object>) entryInfo.get(String.valueOf(entry.getPkValue()));
					for (String field : MANUAL_FIELDS) {
						if (values != null && values.get(field) != null) {
							entry.set(field, new BigDecimal(values.get(field).toString()));
						}
					}
				}
			}
			return settleBills;
		}
	}
}
