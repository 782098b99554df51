// Stand-in for the host platform's conversion service (kd.bos): pushes source bills to target bills (see
// kd.bos.host.Conversions).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Conversions;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		return Conversions.push(args);
	}
}
