// Replacement for the supply-chain base module's metadata utilities (kd.mpscmm.msbd).
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataUtils {

	/** Whether the object's entity has the property. */
	public static boolean checkProperty(DynamicObject object, String property) {
		return object.getDataEntityType().getProperty(property) != null;
	}
}
