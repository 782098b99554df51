package kd.scmc.pm.enums;

/**
 * 折扣方式: how a row's discount is given. DISRATE: discountrate is a percentage of the price; UNITDIS: discountrate is
 * a discount per unit; FIXEDDIS: discountamount is the row's whole discount; NULL: no discount.
 */
public enum DiscountTypeEnum {

	NULL("NULL"),
	DISRATE("A"),
	UNITDIS("B"),
	FIXEDDIS("C");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
