// Stand-in for the host platform's status a bill is opened in (kd.bos).
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW
}
