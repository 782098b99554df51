// Stand-in for the host platform's entry grid (kd.bos).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends AbstractGrid {

	public EntryGrid(String key, IFormView view) {
		super(key, view);
	}
}
