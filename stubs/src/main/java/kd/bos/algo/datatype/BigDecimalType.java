// Stand-in for the host platform's decimal column type (kd.bos): the type of DataType.BigDecimalType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

	public BigDecimalType() {
		super("BigDecimal");
	}
}
