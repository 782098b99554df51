// Stand-in for the host platform's value of a multi-select reference field (kd.bos): one row per selected record,
// holding the record (fbasedataid) and its id (fbasedataid_id).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
		super(rowType);
	}
}
