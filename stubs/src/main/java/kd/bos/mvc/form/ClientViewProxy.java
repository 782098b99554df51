// Stand-in for the host platform's client proxy of a view (kd.bos): there is no client here, so it keeps the calls
// made to the controls, where a test can read them.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

	private final List<Object[]> calls = new ArrayList<>();

	@Override
	public void invokeControlMethod(String key, String methodName, Object... args) {
		calls.add(new Object[] { key, methodName, args });
	}

	/** The calls made so far: control key, method name, arguments. */
	public List<Object[]> getCalls() {
		return calls;
	}
}
