// Stand-in for the host platform's conversion rule (kd.bos): the rule's id, the entities it converts from and to,
// whether it is enabled and whether it is the default rule of the pair.
package kd.bos.entity.botp;

public class ConvertRuleElement {

	private String id;
	private String sourceEntityNumber;
	private String targetEntityNumber;
	private boolean enabled;
	private boolean defRule;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDefRule() {
		return defRule;
	}

	public void setDefRule(boolean defRule) {
		this.defRule = defRule;
	}
}
