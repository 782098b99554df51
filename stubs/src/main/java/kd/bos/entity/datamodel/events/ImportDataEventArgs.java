// Stand-in for the host platform's event after one bill's values are imported into the model (kd.bos).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> sourceData;

	public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
		super(source);
		this.sourceData = sourceData;
	}

	public Map<String, Object> getSourceData() {
		return sourceData;
	}
}
