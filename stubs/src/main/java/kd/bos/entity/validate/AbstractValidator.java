// Stand-in for the host platform's validator base (kd.bos): the host hands it the bills of an operation, the
// operation and its option, and the validation settings of the operation's metadata ("customparameter"); the
// validator adds messages about the bills, and an error keeps its bill out of the operation.
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

	private String entityKey;
	private String operateKey;
	private OperateOption option = OperateOption.create();
	private Map<String, Object> validation = new HashMap<>();
	private ValidateContext validateContext;
	private final ValidateResult validateResult = new ValidateResult(getClass().getSimpleName());

	public abstract void validate();

	/** The fields the validator reads; the host loads whole bills, so it reads these only for the validator. */
	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	/** Set by the host before it calls the validator. */
	public void initialize(String entityKey, String operateKey, OperateOption option, ValidateContext context,
			ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.option = option;
		this.validateContext = context;
		this.dataEntities = dataEntities;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public Map<String, Object> getValidation() {
		return validation;
	}

	public void setValidation(Map<String, Object> validation) {
		this.validation = validation;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		validateResult.addErrorInfo(new ValidationErrorInfo(entityKey, dataEntity.getBillPkId(),
				dataEntity.getDataEntityIndex(), 0, getClass().getSimpleName(), operateKey, message, level));
	}

	/** A message with a title (as the bill's number). */
	protected void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
		validateResult.addErrorInfo(new ValidationErrorInfo(entityKey, dataEntity.getBillPkId(),
				dataEntity.getDataEntityIndex(), 0, getClass().getSimpleName(), title, message, level));
	}

	protected void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}
}
