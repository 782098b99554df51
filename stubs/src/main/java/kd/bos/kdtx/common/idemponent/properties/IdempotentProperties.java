// Stand-in for the host platform's idempotence settings of a transaction service call (kd.bos): the key under which
// the host remembers that the call has run.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {

	private final String key;

	public IdempotentProperties(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
