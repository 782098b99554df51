// Stand-in for the host platform's base data form plug-in base (kd.bos): a bill form plug-in of a base data form.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
