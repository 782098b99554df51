// Stand-in for the host platform's conversion metadata service (kd.bos): a conversion rule is a record of
// botp_crlist, its id a text (sourceentitynumber, targetentitynumber, enabled "1", isdefrule); the tables of the
// conversion links (kd.bos.host.Links).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertMetaServiceHelper {

	public static final String RULE_ENTITY = "botp_crlist";

	/** The rules that convert the source entity to the target entity. */
	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntityNumber)
				.and(new QFilter("targetentitynumber", "=", targetEntityNumber));
		List<ConvertRuleElement> rules = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load(RULE_ENTITY, "*", filter.toArray())) {
			ConvertRuleElement rule = new ConvertRuleElement();
			rule.setId(record.getPkValue().toString());
			rule.setSourceEntityNumber(sourceEntityNumber);
			rule.setTargetEntityNumber(targetEntityNumber);
			rule.setEnabled("1".equals(record.getString("enabled")));
			rule.setDefRule(record.getBoolean("isdefrule"));
			rules.add(rule);
		}
		return rules;
	}

	/** The table of the entity's entry (or its header, by the entity's own number) in the conversion links. */
	public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
		return Links.table(entityNumber, entityKey);
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return Links.table(tableId);
	}

	public static TableDefine loadMainTableDefine(String entityNumber) {
		return Links.table(entityNumber, entityNumber);
	}

	/** The rule of the id: its botp_crlist record; null where there is none. */
	public static ConvertRuleElement loadRule(String ruleId) {
		DynamicObject record = BusinessDataServiceHelper.loadSingle(ruleId, RULE_ENTITY);
		if (record == null) {
			return null;
		}
		for (ConvertRuleElement rule : loadRules(record.getString("sourceentitynumber"),
				record.getString("targetentitynumber"))) {
			if (rule.getId().equals(ruleId)) {
				return rule;
			}
		}
		return null;
	}
}
