// Stand-in for the host platform's event before a control binds its data (kd.bos): the control is its source.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BeforeBindDataEvent(Object source) {
		super(source);
	}
}
