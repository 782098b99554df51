/*
 * Completes the settlement-record bills produced by a push-down, using the push-down variables.
 * Every target bill takes the pushed purchase org. Each bill that has an org also gets the settle
 * date (epoch milliseconds, defaulting to now) and the pushed settlement user, loaded once as a
 * user object. On each of those bills' entries, the listed business and trace fields are copied
 * from a JSON string stored in the variables under the entry's source entry ID. After that, those
 * bills receive coding-rule numbers, and all of them share one settlement lot number taken from
 * the first number.
 */
package kd.scmc.pm.vmi.formplugin.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 物权转移下推结算记录的BOTP转换插件，生成结算记录后：
 * 1.按编码规则生成单号，并由首个单号得到结算批次号
 * 2.对物权转移中的字段做转换
 */
public class Transfer2VMIRecordConvertPlugin extends AbstractConvertPlugIn {

	private static final Log log = LogFactory.getLog(Transfer2VMIRecordConvertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());

		List<DynamicObject> targetBills = new ArrayList<DynamicObject>(16);

		Map<String, String> variables = this.getOption().getVariables(); // 获取下推参数
		log.info("生成结算记录BOTP参数为：" + variables);
		// Without variables, nothing is set, and no bill numbers or lot numbers are generated.
		if (variables == null || variables.isEmpty()) {
			return;
		}

		String settleDateTimes = variables.get("settledate");

		String settlementman = variables.get("settlementman");

		DynamicObject settlementmanObj = null;

		if (StringUtils.isNotBlank(settlementman)) {
			settlementmanObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(settlementman), "bos_user");
		}

		// 采购组织
		String purorgV = variables.get("purorg");
		Date settleDate = (settleDateTimes == null) ? new Date() : new Date(Long.parseLong(settleDateTimes));

		Long purOrgId = StringUtils.isBlank(purorgV) ? null : Long.valueOf(purorgV);

		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			// 设置采购组织
			if (purOrgId != null) {
				// The pushed purchase org ID overrides the org ID on every target bill.
				bill.set("org_id", purOrgId);
			}

			DynamicObject org = (DynamicObject) bill.getDynamicObject("org");
			// Bills without an org get no dates, entry values, bill number or lot number.
			if (org == null) {
				continue;
			}

			if (settleDate != null) {
				bill.set("settledate", settleDate);// 结算日期
			}

			if (StringUtils.isNotBlank(settlementman) && settlementmanObj != null) {
				bill.set("settlementman", settlementmanObj);
			}
			targetBills.add(bill);

			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {

				// 源单分录ID
				Object pkValue = entry.get("srcbillentryid");
				if (pkValue != null) {
					String entryId = String.valueOf(pkValue);
					// The variables map holds the fixed keys and, alongside them, one JSON string
					// per source entry ID.
					String rowValue = variables.get(entryId);
					if (StringUtils.isNotBlank(rowValue)) {
						Map<String, Object> rowParam = (Map<String, Object>) SerializationUtils.fromJsonString(rowValue,
								Map.class);

						for (String field : this.getFieldList()) {
							Object fieldValue = rowParam.get(field);
							if (fieldValue != null) {
								// The material value is a basedata ID, so it is written to the ID
								// column "material_id".
								if ("material".equals(field)) { // 物料为基础资料，需要拼接“_id”
									field = field + "_id";
								}
								// 如果需要设置其他字段值，再加个字段list就行
								entry.set(field, fieldValue);
							}
						}
					}
				}

			}
		}

		List<String> billNos = CodeRuleServiceHelper.getNumbers(this.getTgtMainType().getName(), targetBills); // 编码规则生成单号
		String settleRecordLotNumber = null;
		for (int i = 0; i < targetBills.size(); i++) {
			DynamicObject bill = targetBills.get(i);
			// billNos lines up index by index with targetBills, which holds only the bills that
			// have an org.
			String billNo = billNos.get(i);

			if (i == 0) {
				// Example: a first number "AB-0007" gives lot "0007", and a number with no dash is
				// used whole. Every bill in the batch shares this lot.
				int index = billNo.indexOf('-');
				if (index != -1) {
					settleRecordLotNumber = billNo.substring(index + 1);
				} else {
					settleRecordLotNumber = billNo;
				}
			}

			bill.set("billno", billNo);
			bill.set("settlelotno", settleRecordLotNumber);// 得到结算批次号
		}
	}

	/**
	 * Fields copied per entry. The list is rebuilt on each call, which happens once for every
	 * entry that has a JSON value.
	 */
	private List<String> getFieldList() {
		List<String> list = new ArrayList<String>(16);
		// 业务字段
		list.add("material");
		list.add("qty");
		list.add("baseqty");
		list.add("auxqty");
		// 追溯字段BEGIN
		list.add("purinbillentity");
		list.add("purinbillid");
		list.add("purinbillnumber");
		list.add("purinbillentryid");
		list.add("purinbillentryseq");
		// 追溯字段END

		// 源头单据BEGIN
		list.add("invbillentity");
		list.add("invbillid");
		list.add("invbillnumber");
		list.add("invbillentryid");
		list.add("invbillentryseq");
		// 源头单据END
		return list;
	}

}
