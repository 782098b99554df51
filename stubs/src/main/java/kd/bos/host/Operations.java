// Part of the host platform stand-in (kd.bos): runs an operation of an entity on bills, as the host's operation
// service does, from the app registry:
//   op.<entity>.<operation>.plugins=<operation plug-in classes>
//   op.<entity>.<operation>.validators=<validator classes>
//   op.<entity>.<operation>.<validator simple name>.customparameter=<the validator's settings>
//   op.<entity>.<operation>.type=<save|submit|unsubmit|audit|unaudit|delete>, the operation itself when it is one,
//     or <field>=<value>, a status conversion that sets the field of the bills and stores them
// The events come in the host's order: onPreparePropertys, onAddValidators, the validators (the registry's, then
// the plug-ins', who may also remove the registry's), beforeExecuteOperationTransaction, beginOperationTransaction,
// the operation's own work (a save-like operation sets the bill status and stores the bills, delete removes them),
// endOperationTransaction, then, once committed, afterExecuteOperationTransaction and the operation's entity event
// (Events). A bill with a validation error is left out; a business exception rolls the transaction back and fails
// the operation. A status conversion <entry>.<field>=<value> sets the field of the entry rows whose indexes the option
// "selectRows" holds (comma separated) and stores the bills.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class Operations {

	private Operations() {
	}

	public static OperationResult execute(String operationKey, String entityName, DynamicObject[] bills,
			OperateOption option) {
		String prefix = "op." + entityName + "." + operationKey;
		OperateOption operateOption = option == null ? OperateOption.create() : option;
		OperationResult result = new OperationResult();
		result.setBillCount(bills.length);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String className : Registry.list(prefix + ".plugins")) {
			AbstractOperationServicePlugIn plugin = Registry.create(className);
			plugin.initialize(operateOption, result);
			plugins.add(plugin);
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
		List<AbstractValidator> validators = new ArrayList<>();
		for (String className : Registry.list(prefix + ".validators")) {
			validators.add(Registry.create(className));
		}
		AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
		addValidators.getValidators().addAll(validators);
		plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
		validators = addValidators.getValidators();

		Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
		try {
			DynamicObject[] valid = validate(prefix, entityName, operationKey, bills, operateOption, validators, result);
			if (valid.length == 0) {
				result.setSuccess(false);
				return result;
			}
			BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(before);
				if (before.isCancel()) {
					fail(result, before.getCancelMessage());
					return result;
				}
			}
			valid = before.getDataEntities();
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, valid);
			plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
			valid = begin.getDataEntities();
			work(operationType(prefix, operationKey), valid, operateOption);
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, valid);
			plugins.forEach(plugin -> plugin.endOperationTransaction(end));
			for (DynamicObject bill : valid) {
				result.getSuccessPkIds().add(bill.getPkValue());
			}
			AfterOperationArgs after = new AfterOperationArgs(operationKey, valid);
			plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
			Events.raise(entityName, operationKey, result.getSuccessPkIds());
		} catch (KDBizException e) {
			DataStore.restore(snapshot);
			result.getSuccessPkIds().clear();
			fail(result, e.getMessage());
		}
		return result;
	}

	private static DynamicObject[] validate(String prefix, String entityName, String operationKey,
			DynamicObject[] bills, OperateOption option, List<AbstractValidator> validators, OperationResult result) {
		ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
		for (int i = 0; i < bills.length; i++) {
			entities[i] = new ExtendedDataEntity(bills[i], i);
		}
		ValidateContext context = new ValidateContext(MetadataServiceHelper.getDataEntityType(entityName));
		Set<Integer> failed = new LinkedHashSet<>();
		for (AbstractValidator validator : validators) {
			validator.initialize(entityName, operationKey, option, context, entities);
			validator.setValidation(settings(prefix, validator));
			validator.preparePropertys();
			validator.setValidation(settings(prefix, validator));
			validator.validate();
			List<ValidationErrorInfo> messages = validator.getValidateResult().getAllErrorInfo();
			if (!messages.isEmpty()) {
				result.getValidateResult().addValidateError(validator.getValidateResult().getValidatorKey(),
						validator.getValidateResult());
				messages.stream().filter(message -> message.getLevel() == ErrorLevel.Error)
						.forEach(message -> failed.add(message.getDataEntityIndex()));
			}
		}
		if (!failed.isEmpty()) {
			result.setSuccess(false);
		}
		List<DynamicObject> valid = new ArrayList<>();
		for (int i = 0; i < bills.length; i++) {
			if (!failed.contains(i)) {
				valid.add(bills[i]);
			}
		}
		return valid.toArray(new DynamicObject[0]);
	}

	/** The validation settings of the validator in the operation's metadata. */
	private static Map<String, Object> settings(String prefix, AbstractValidator validator) {
		Map<String, Object> settings = new HashMap<>();
		String parameter = Registry.get(prefix + "." + validator.getClass().getSimpleName() + ".customparameter");
		if (parameter != null) {
			settings.put("customparameter", parameter);
		}
		return settings;
	}

	private static String operationType(String prefix, String operationKey) {
		String type = Registry.get(prefix + ".type");
		return type == null ? operationKey : type;
	}

	/** The operation's own work on the bills. */
	private static void work(String type, DynamicObject[] bills, OperateOption option) {
		int dot = type.indexOf('.');
		if (dot > 0 && dot < type.indexOf('=')) {
			String[] conversion = type.substring(dot + 1).split("=", 2);
			for (DynamicObject bill : bills) {
				for (String row : option.getVariableValue("selectRows", "").split(",")) {
					if (!row.isBlank()) {
						bill.getDynamicObjectCollection(type.substring(0, dot)).get(Integer.parseInt(row.trim()))
								.set(conversion[0], conversion[1]);
					}
				}
				DataStore.save(bill);
			}
			return;
		}
		String status;
		switch (type) {
		case "save":
			status = null;
			break;
		case "submit":
			status = "B";
			break;
		case "audit":
			status = "C";
			break;
		case "unsubmit":
		case "unaudit":
			status = "A";
			break;
		case "delete":
			for (DynamicObject bill : bills) {
				DataStore.delete(bill.getDataEntityType().getName(), bill.getPkValue());
			}
			return;
		default:
			String[] conversion = type.split("=", 2);
			for (int i = 0; conversion.length == 2 && i < bills.length; i++) {
				bills[i].set(conversion[0], conversion[1]);
				DataStore.save(bills[i]);
			}
			return;
		}
		for (DynamicObject bill : bills) {
			if (status != null) {
				bill.set(statusField(bill), status);
			} else if (bill.getString(statusField(bill)).isEmpty()) {
				bill.set(statusField(bill), "A");
			}
			DataStore.save(bill);
		}
	}

	/** A bill keeps its status in "billstatus", base data in "status". */
	private static String statusField(DynamicObject bill) {
		return bill.getDataEntityType().getProperty("billstatus") == null
				&& bill.getDataEntityType().getProperty("status") != null ? "status" : "billstatus";
	}

	private static void fail(OperationResult result, String message) {
		OperateErrorInfo error = new OperateErrorInfo();
		error.setMessage(message);
		result.addErrorInfo(error);
		result.setMessage(message);
		result.setSuccess(false);
	}
}
