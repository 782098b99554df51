// Stand-in for the host platform's validation context (kd.bos): the entity whose bills are validated.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

	private final MainEntityType billEntityType;

	public ValidateContext(MainEntityType billEntityType) {
		this.billEntityType = billEntityType;
	}

	public MainEntityType getBillEntityType() {
		return billEntityType;
	}
}
