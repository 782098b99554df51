package kd.scmc.pm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件工具: binds files that a supplier's system holds to an attachment panel of a bill, and removes them by uid.
 */
public class AttachmentHelper {

	/** Binds the file (its uid, name, size in bytes and url) to the attachment panel of the bill. */
	public static void bindAttachmentFile(String formId, String panelKey, Long billId, String uid, String name,
			Integer size, String url) {
		Map<String, Object> file = new HashMap<>(8);
		file.put("uid", uid);
		file.put("name", name);
		file.put("size", size);
		file.put("url", url);
		AttachmentServiceHelper.upload(formId, billId, panelKey, List.of(file));
	}

	/** Removes the files of these uids from the bill. */
	public static void deleteAttachmentFile(String formId, Long billId, List<Object> uids) {
		for (Object uid : uids) {
			AttachmentServiceHelper.remove(formId, billId, uid);
		}
	}
}
