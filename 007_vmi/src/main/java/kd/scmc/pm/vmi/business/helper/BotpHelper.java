package kd.scmc.pm.vmi.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.vmi.business.pojo.GenerateTargetResult;

/**
 * VMI单据转换: pushes transfer bill rows to a settlement's target bill by a conversion rule and saves the targets.
 */
public class BotpHelper {

	/**
	 * Pushes the source entry rows (their ids to their bills' ids) by the rule, the parameters going as the push's
	 * options, and saves the targets. When a save fails for any target, the targets it saved are given as those to
	 * take back (the save failed as a whole); when the push fails, its message counts for every source bill.
	 */
	public static GenerateTargetResult pushAndSaveTargetBill(String srcEntity, String tarEntity, String srcEntry,
			String ruleId, Map<Long, Long> entryIdAndBillIdMap, Map<String, String> param) {
		GenerateTargetResult result = new GenerateTargetResult();
		try {
			PushArgs pushArgs = new PushArgs();
			pushArgs.setSourceEntityNumber(srcEntity);
			pushArgs.setTargetEntityNumber(tarEntity);
			pushArgs.setRuleId(ruleId);
			if (param != null) {
				pushArgs.setCustomParams(param);
			}
			List<ListSelectedRow> rows = new ArrayList<>();
			for (Map.Entry<Long, Long> entry : entryIdAndBillIdMap.entrySet()) {
				ListSelectedRow row = new ListSelectedRow(entry.getValue());
				row.setEntryEntityKey(srcEntry);
				row.setEntryPrimaryKeyValue(entry.getKey());
				rows.add(row);
			}
			pushArgs.setSelectedRows(rows);
			ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
			if (!pushResult.isSuccess()) {
				result.setPushSrcSuccess(false);
				for (Long billId : new HashSet<>(entryIdAndBillIdMap.values())) {
					result.getPushFailMsgMap().put(billId, pushResult.getMessage());
				}
				return result;
			}
			List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
					MetadataServiceHelper.getDataEntityType(tarEntity));
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", tarEntity,
					targets.toArray(new DynamicObject[0]), OperateHelper.getOperateOption());
			if (saveResult.isSuccess()) {
				result.getSaveSuccessTarIds().addAll(saveResult.getSuccessPkIds());
				return result;
			}
			result.getSaveFailTarIds().addAll(saveResult.getSuccessPkIds());
			Set<Object> saved = new HashSet<>(saveResult.getSuccessPkIds());
			for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
				Object pk = info.getPkValue();
				Long key = pk instanceof Long && !saved.contains(pk) ? (Long) pk : 0L;
				result.getSaveFailMsgMap().merge(key, info.getMessage(), String::concat);
			}
		} catch (RuntimeException e) {
			result.setExceptionMsg(e.toString());
		}
		return result;
	}
}
