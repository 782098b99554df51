// Stand-in for the host platform's listener of a control's data binding (kd.bos).
package kd.bos.form.events;

public interface BeforeBindDataListener {

	void beforeBindData(BeforeBindDataEvent e);
}
