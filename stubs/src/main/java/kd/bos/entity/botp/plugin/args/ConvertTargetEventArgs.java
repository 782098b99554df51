// Stand-in for the host platform's conversion events after the target bills are made (kd.bos): the target bills
// and the source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public abstract class ConvertTargetEventArgs {

	private final ExtendedDataEntitySet targetExtDataEntitySet;
	private final Map<String, DynamicProperty> fldProperties;

	protected ConvertTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
			Map<String, DynamicProperty> fldProperties) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
		this.fldProperties = fldProperties;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}

	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}
}
