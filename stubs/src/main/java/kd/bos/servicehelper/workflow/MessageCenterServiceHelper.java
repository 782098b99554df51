// Stand-in for the host platform's message center (kd.bos): a message sent is kept as a record of bos_message
// (receivers, channel, entity, title, content), one per receiver, where its receiver reads it.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

	public static Long sendMessage(MessageInfo message) {
		Long id = null;
		for (Long userId : message.getUserIds()) {
			DynamicObject record = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_message"));
			record.set("receiver", userId);
			record.set("notifytype", message.getNotifyType());
			record.set("entitynumber", message.getEntityNumber());
			record.set("title", message.getTitle());
			record.set("content", message.getContent());
			DataStore.save(record);
			id = (Long) record.getPkValue();
		}
		return id;
	}
}
