// Stand-in for the host platform's message channels (kd.bos): the message center.
package kd.bos.message.api;

public enum MessageChannels {

	MC("messagecenter");

	private final String number;

	MessageChannels(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
