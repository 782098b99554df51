// Replacement for the supply-chain base module's change model (kd.mpscmm.msbd.changemodel): a bill's change bill made
// (bizchange) and taking effect on its bill (valid, or bizvalid). The app registry names a bill's change bill
// (changemodel.<bill>, or changemodel.<bill>.param.<bill parameter> while that parameter of the bill is on) and the
// app's helper whose completeBillInfo works the bill's amounts out again (changemodel.<bill>.amounts).
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Registry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class XBillOp extends AbstractOperationServicePlugIn {

	/** Per entry of a change bill: the field of a row's change type, then the fields naming its source row. */
	private static final Map<String, List<String>> ROWS = Map.of("billentry",
			List.of("entrychangetype", "entrysrcid", "sourceentryid"), "purbillentry_pay",
			List.of("payentrychangetype", "sourcepayentryid"));
	/** The fields of a change row that are the change's own, not written onto its source row. */
	private static final Set<String> OWN = Set.of("id", "seq", "entrychangetype", "entrysrcid", "sourceentryid",
			"payentrychangetype", "sourcepayentryid");

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject bill : e.getDataEntities()) {
			if ("bizchange".equals(e.getOperationKey())) {
				change(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName()));
			} else {
				takeEffect(bill);
			}
		}
	}

	/**
	 * The bill's change bill, a copy of it (billstatus A, not active: activestatus A) naming it (sourceid,
	 * sourcebillid, sourcebillentity) and each row its source row; the bill is changing (changestatus B).
	 */
	private static void change(DynamicObject source) {
		String entity = source.getDataEntityType().getName();
		String changeEntity = Registry.get("changemodel." + entity);
		DynamicObject parameters = SystemParamServiceHelper.loadBillParameterObjectFromCache(entity);
		for (String parameter : Registry.keysUnder("changemodel." + entity + ".param.")) {
			if (parameters != null && parameters.getBoolean(parameter)) {
				changeEntity = Registry.get("changemodel." + entity + ".param." + parameter);
			}
		}
		DynamicObject change = new DynamicObject(MetadataServiceHelper.getDataEntityType(changeEntity));
		copy(source, change);
		change.set("billstatus", "A");
		change.set("activestatus", "A");
		change.set("sourceid", source.getPkValue());
		change.set("sourcebillid", source.getPkValue());
		change.set("sourcebillentity", entity);
		source.set("changestatus", "B");
		SaveServiceHelper.save(new DynamicObject[] { change, source });
	}

	private static void copy(DynamicObject from, DynamicObject to) {
		for (IDataEntityProperty property : from.getDynamicObjectType().getProperties()) {
			Object value = from.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					DynamicObject copy = to.getDynamicObjectCollection(property.getName()).addNew();
					copy(row, copy);
					ROWS.getOrDefault(property.getName(), List.of()).stream().skip(1)
							.forEach(field -> copy.set(field, row.getPkValue()));
				}
			} else if (!"id".equals(property.getName())) {
				to.set(property.getName(), value);
			}
		}
	}

	/**
	 * The change bill's changed rows (B) written onto their source rows, its added rows (A) added to the bill, its
	 * cancelled rows (C) closed there: cancelled (C), which leaves them out of the totals, and closed (rowclosestatus
	 * B); the bill then takes effect, the added rows name the rows they added, and the change bill is active
	 * (activestatus B).
	 */
	private static void takeEffect(DynamicObject change) {
		String entity = change.getString("sourcebillentity");
		DynamicObject source = entity.isEmpty() ? null
				: BusinessDataServiceHelper.loadSingle(change.get("sourcebillid"), entity);
		if (source == null) {
			return;
		}
		List<Runnable> links = new ArrayList<>();
		ROWS.forEach((entry, fields) -> {
			DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(entry);
			for (DynamicObject row : change.getDynamicObjectCollection(entry)) {
				String type = row.getString(fields.get(0));
				DynamicObject target = "A".equals(type) ? sourceRows.addNew()
						: sourceRows.stream().filter(sourceRow -> sourceRow.getLong("id") == row.getLong(fields.get(1)))
								.findFirst().orElse(null);
				if ("A".equals(type)) {
					links.add(() -> fields.stream().skip(1).forEach(field -> row.set(field, target.getPkValue())));
				}
				if (target != null && "C".equals(type)) {
					target.set(fields.get(0), "C");
					target.set("rowclosestatus", "B");
				} else if (target != null && !type.isEmpty()) {
					write(row, target);
				}
			}
		});
		takeEffectOn(source);
		links.forEach(Runnable::run);
		change.set("activestatus", "B");
		SaveServiceHelper.save(new DynamicObject[] { change });
	}

	private static void write(DynamicObject row, DynamicObject target) {
		for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
			Object value = row.get(property.getName());
			if (!(value instanceof DynamicObjectCollection) && !OWN.contains(property.getName())) {
				target.set(property.getName(), value);
			}
		}
	}

	/**
	 * The bill after a change took effect: its amounts worked out again by the app's helper, its version raised, no
	 * longer changing (changestatus C: changed); stored.
	 */
	static void takeEffectOn(DynamicObject source) {
		String helper = Registry.get("changemodel." + source.getDataEntityType().getName() + ".amounts");
		if (helper != null) {
			try {
				Class.forName(helper).getMethod("completeBillInfo", List.class).invoke(null, List.of(source));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(helper, e);
			}
		}
		String version = source.getString("version");
		source.set("version", String.valueOf(Math.max(version.isBlank() ? 1 : Integer.parseInt(version), 1) + 1));
		source.set("changestatus", "C");
		SaveServiceHelper.save(new DynamicObject[] { source });
	}
}
