// Stand-in for the host platform's listener after a reference field's lookup (kd.bos).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

	void afterF7Select(AfterF7SelectEvent e);
}
