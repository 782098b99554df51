// Stand-in for the host platform's multi-language text (kd.bos): there is one language here.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value;
	}
}
