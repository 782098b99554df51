// Stand-in for the host platform's attachment service (kd.bos): the files bound to a bill's attachment panel are
// records of bos_attachment (formid, pkid, attachkey, uid, name, size, url).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

	public static final String ATTACHMENT_ENTITY = "bos_attachment";

	/** Binds the files (each a map of uid, name, size and url) to the panel of the bill. */
	public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
		for (Map<String, Object> attachment : attachments) {
			DynamicObject record = new DynamicObject(MetadataServiceHelper.getDataEntityType(ATTACHMENT_ENTITY));
			record.set("formid", formId);
			record.set("pkid", pkId);
			record.set("attachkey", attachKey);
			attachment.forEach(record::set);
			SaveServiceHelper.save(new DynamicObject[] { record });
		}
	}

	/** Removes the file of this uid from the bill. */
	public static void remove(String formId, Object pkId, Object uid) {
		for (DynamicObject record : DataStore.find(ATTACHMENT_ENTITY,
				record -> formId.equals(record.getString("formid")) && Values.equal(record.get("pkid"), pkId)
						&& Values.equal(record.get("uid"), uid))) {
			DataStore.delete(ATTACHMENT_ENTITY, record.getPkValue());
		}
	}
}
