// Stand-in for the host platform's filter grid control (kd.bos).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class FilterGrid extends Control {

	public FilterGrid(String key, IFormView view) {
		super(key, view);
	}
}
