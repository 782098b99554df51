// Stand-in for the host platform's app metadata (kd.bos): a deployed app, by id and number.
package kd.bos.metadata.devportal;

public class AppMetadata {

	private final String id;
	private final String number;

	public AppMetadata(String id, String number) {
		this.id = id;
		this.number = number;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
