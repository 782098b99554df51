// Stand-in for the host platform's click listener of a control (kd.bos).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

	default void beforeClick(BeforeClickEvent evt) {
	}

	default void click(EventObject evt) {
	}
}
