// Stand-in for the host platform's button (kd.bos): a control whose click listeners hear its clicks.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {

	public Button(String key, IFormView view) {
		super(key, view);
	}
}
