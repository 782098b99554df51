// Stand-in for the host platform's message (kd.bos): a notice to users, its channel, the entity it is of, its title
// and its text.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

	private String notifyType;
	private List<Long> userIds;
	private String entityNumber;
	private String title;
	private String content;

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
