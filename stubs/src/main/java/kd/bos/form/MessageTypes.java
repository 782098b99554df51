// Stand-in for the host platform's kinds of message box (kd.bos).
package kd.bos.form;

public enum MessageTypes {
	Default, Commit
}
