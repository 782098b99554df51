// Stand-in for the host platform's result of one validator (kd.bos): its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

	private String validatorKey;
	private final List<ValidationErrorInfo> errors = new ArrayList<>();

	public ValidateResult(String validatorKey) {
		this.validatorKey = validatorKey;
	}

	public String getValidatorKey() {
		return validatorKey;
	}

	public List<ValidationErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public void addErrorInfo(ValidationErrorInfo error) {
		errors.add(error);
	}
}
