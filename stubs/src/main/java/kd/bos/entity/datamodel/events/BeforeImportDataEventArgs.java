// Stand-in for the host platform's event before one bill is imported (kd.bos): its source row, which a plug-in can
// change; a plug-in can cancel the bill with a message, and keep afterImportData from being raised for it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> sourceData;
	private boolean cancel;
	private String cancelMessage;
	private boolean fireAfterImportData = true;

	public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
		super(source);
		this.sourceData = sourceData;
	}

	public Map<String, Object> getSourceData() {
		return sourceData;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	/** Adds a message about a row and column of the source data to the cancel message. */
	public void addCancelMessage(int row, int column, String message) {
		cancelMessage = cancelMessage == null ? message : cancelMessage + "\n" + message;
	}

	public boolean isFireAfterImportData() {
		return fireAfterImportData;
	}

	public void setFireAfterImportData(boolean fireAfterImportData) {
		this.fireAfterImportData = fireAfterImportData;
	}
}
