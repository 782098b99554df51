// Stand-in for the host platform's way of showing a form (kd.bos).
package kd.bos.form;

public enum ShowType {
	MainNewTabPage, Modal, NonModal, Floating, InContainer, InCurrentForm
}
