// Stand-in for the host platform's bill entity type (kd.bos): the type of a bill, which a conversion reads and makes.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

	public BillEntityType(String name) {
		super(name);
	}
}
