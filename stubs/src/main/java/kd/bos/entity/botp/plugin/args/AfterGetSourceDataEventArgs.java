// Stand-in for the host platform's conversion event (kd.bos): the source rows are read, one per source entry row,
// with their fields by key; a plug-in may change them before they are mapped.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs {

	private final Map<String, DynamicProperty> fldProperties;
	private final List<DynamicObject> sourceRows;

	public AfterGetSourceDataEventArgs(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
		this.fldProperties = fldProperties;
		this.sourceRows = sourceRows;
	}

	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}

	public List<DynamicObject> getSourceRows() {
		return sourceRows;
	}
}
