// Stand-in for the host platform's conversion report of a source bill (kd.bos): why it could not be converted.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

	private final String failMessage;

	public SourceBillReport(String failMessage) {
		this.failMessage = failMessage;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
