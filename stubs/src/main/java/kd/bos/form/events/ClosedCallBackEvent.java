// Stand-in for the host platform's event of a shown form closing (kd.bos): the action id and the data it returned.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ClosedCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String actionId;
	private final Object returnData;
	private final Map<String, Object> varMap = new HashMap<>();

	public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
		super(source);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}

	public Map<String, Object> getVarMap() {
		return varMap;
	}
}
