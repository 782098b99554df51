package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;

/**
 * 单据转换: generates target bills from source bill rows by a conversion rule and runs an operation (save) on them.
 * The parameters go with the push as its custom parameters; a parameter keyed by a source entry row's id holds, as
 * JSON, values that the target made from that row takes: a field of the target's header where the header has it,
 * else of the row; a reference field takes the record of the id given, another field a number as a decimal.
 */
public class BotpHepler {

	/**
	 * Pushes the source entry rows (their ids to their bills' ids) to the target entity by the rule, then runs the
	 * operation on the targets, and, with submit, submits those it saved. The result: whether the operation passed,
	 * its messages, and the ids of the targets saved.
	 */
	public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> sourceIdMap, String ruleId,
			String srcEntity, String srcEntry, String targetEntity, String targetEntry, String operation,
			Map<String, String> param, boolean submit) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setRuleId(ruleId);
		pushArgs.setCustomParams(param);
		List<ListSelectedRow> selectedRows = new ArrayList<>();
		for (Map.Entry<Long, Long> entry : sourceIdMap.entrySet()) {
			ListSelectedRow row = new ListSelectedRow(entry.getValue());
			row.setEntryEntityKey(srcEntry);
			row.setEntryPrimaryKeyValue(entry.getKey());
			selectedRows.add(row);
		}
		pushArgs.setSelectedRows(selectedRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		if (!pushResult.isSuccess()) {
			return new ReturnResultInfo(false, pushResult.getMessage(), new ArrayList<>());
		}
		MainEntityType targetType = MetadataServiceHelper.getDataEntityType(targetEntity);
		List<DynamicObject> targets = pushResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
				targetType);
		for (DynamicObject target : targets) {
			for (DynamicObject row : target.getDynamicObjectCollection(targetEntry)) {
				String values = param.get(String.valueOf(row.get("srcbillentryid")));
				if (values != null) {
					JSON.parseObject(values).forEach((field, value) -> setValue(target, row, field, value));
				}
			}
		}
		OperationResult result = OperationServiceHelper.executeOperate(operation, targetEntity,
				targets.toArray(new DynamicObject[0]), OperateOption.create());
		List<Object> successList = new ArrayList<>(result.getSuccessPkIds());
		if (submit && !successList.isEmpty()) {
			OperationServiceHelper.executeOperate("submit", targetEntity, targets.stream()
					.filter(target -> successList.contains(target.getPkValue())).toArray(DynamicObject[]::new),
					OperateOption.create());
		}
		String message = result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage())
				.collect(Collectors.joining("\n"));
		return new ReturnResultInfo(result.isSuccess(), message, successList);
	}

	private static void setValue(DynamicObject target, DynamicObject row, String field, Object value) {
		DynamicObject holder = target.getDynamicObjectType().getProperty(field) != null ? target : row;
		IDataEntityProperty property = holder.getDynamicObjectType().getProperty(field);
		if (property instanceof BasedataProp && value != null) {
			value = BusinessDataServiceHelper.loadSingleFromCache(value, ((BasedataProp) property).getBaseEntityId());
		} else if (value instanceof Number) {
			value = new BigDecimal(value.toString());
		}
		holder.set(field, value);
	}
}
