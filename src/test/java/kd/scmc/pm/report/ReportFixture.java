package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base data and purchase orders for the report tests, stored as the bills would hold them, each test with its own
 * organisation so that its report sees its own orders only.
 */
public final class ReportFixture {

	private ReportFixture() {
	}

	public static Date date(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	/** A purchasing organisation the current user may query the report form in. */
	public static DynamicObject org(String number, String reportFormId) {
		DynamicObject org = saved("bos_org", "number", number, "name", number);
		saved("perm_userorg", "user", RequestContext.get().getCurrUserId(), "org", org, "viewtype", "02",
				"entitytype", reportFormId);
		return org;
	}

	/** A base data record that is its own master (masterid), as suppliers and materials are. */
	public static DynamicObject master(String entity, String number, Object... values) {
		DynamicObject record = saved(entity, "number", number, "name", number);
		for (int i = 0; i < values.length; i += 2) {
			record.set((String) values[i], values[i + 1]);
		}
		record.set("masterid", record.getPkValue());
		return save(record);
	}

	/** The purchase information of a new material: its masterid is the material. */
	public static DynamicObject material(String number) {
		return saved("bd_materialpurchaseinfo", "number", number, "masterid", master("bd_material", number));
	}
}
