// Stand-in for the host platform's validation message level (kd.bos): an error stops the bill's operation, a warning
// is reported with the result and lets it go on.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error,
	Warning
}
