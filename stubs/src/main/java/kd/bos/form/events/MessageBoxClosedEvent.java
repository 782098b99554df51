// Stand-in for the host platform's answer to a confirmation (kd.bos): the callback id, the answer and the value the
// confirmation was shown with.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String callBackId;
	private final MessageBoxResult result;
	private final String customVaule;

	public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
		super(source);
		this.callBackId = callBackId;
		this.result = result;
		this.customVaule = customVaule;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}

	public String getResultValue() {
		return result.name();
	}

	public String getCustomVaule() {
		return customVaule;
	}
}
