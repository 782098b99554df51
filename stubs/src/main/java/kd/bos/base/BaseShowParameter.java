// Stand-in for the host platform's parameter of a base data form to show (kd.bos): a bill parameter of base data.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
