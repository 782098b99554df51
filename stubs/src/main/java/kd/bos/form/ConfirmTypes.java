// Stand-in for the host platform's kind of confirmation (kd.bos).
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete, Wait
}
