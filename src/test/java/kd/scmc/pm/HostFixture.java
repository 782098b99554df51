package kd.scmc.pm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data for the tests, made as the host would hold it, and the host's operations run on it.
 */
public final class HostFixture {

	public static final String PM_APP = "/JJVO8XV9MVB";

	private HostFixture() {
	}

	public static void boot() {
		Host.boot();
		if (BusinessDataServiceHelper.loadSingleFromCache(100L, "bos_org") == null) {
			saved("bos_org", "id", 100L, "number", "ORG-100", "name", "Purchasing");
		}
	}

	/** Works as a new user, whom no permission names yet; boot() works as the boot's user again. */
	public static long newUser() {
		long user = DataStore.newId();
		RequestContext.set(new RequestContext(user, RequestContext.get().getOrgId()));
		return user;
	}

	/** The current organisation, the one the host sets at boot. */
	public static DynamicObject currentOrg() {
		return BusinessDataServiceHelper.loadSingleFromCache(100L, "bos_org");
	}

	/** Opens a new bill or a dynamic form in the form host. */
	public static FormView open(String formId) {
		return FormView.open(formId);
	}

	/** Opens a new bill or a dynamic form in the form host as the current user working in another organisation. */
	public static FormView openIn(DynamicObject org, String formId) {
		RequestContext current = RequestContext.get();
		RequestContext.set(new RequestContext(current.getCurrUserId(), (Long) org.getPkValue()));
		try {
			return FormView.open(formId);
		} finally {
			RequestContext.set(current);
		}
	}

	/** Opens the list of a bill form, with the custom parameters it is opened with. */
	public static ListView openList(String billFormId, Map<String, Object> customParams) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		parameter.setCustomParams(customParams);
		return (ListView) FormView.open(parameter);
	}

	/** Opens a stored bill in the form host. */
	public static FormView open(String formId, Object pk) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pk);
		return FormView.open(parameter);
	}

	/** A new record of the entity with the values given as name, value pairs. */
	public static DynamicObject object(String entity, Object... values) {
		DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
		set(object, values);
		return object;
	}

	/** A record saved in the store. */
	public static DynamicObject saved(String entity, Object... values) {
		DynamicObject object = object(entity, values);
		SaveServiceHelper.save(new DynamicObject[] { object });
		return object;
	}

	/**
	 * A quota controlled material (bd_materialpurchaseinfo) bought in the unit, of a new master (bd_material) counted
	 * in the base unit, whose auxiliary quantities follow the base ones; one of the unit makes perUnit base units.
	 */
	public static DynamicObject material(String number, DynamicObject baseUnit, DynamicObject unit, String perUnit) {
		DynamicObject master = saved("bd_material", "number", number, "baseunit", baseUnit, "unitconvertdir", "A");
		saved("bd_multimeasureunit", "materialid", master.getPkValue(), "measureunitid", unit.getPkValue(), "numerator",
				n(perUnit), "denominator", n("1"));
		return saved("bd_materialpurchaseinfo", "number", number, "masterid", master, "purchaseunit", unit,
				"isquotacontrol", true);
	}

	/** A new row of the entry. */
	public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
		DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
		set(row, values);
		return row;
	}

	public static void set(DynamicObject object, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			object.set((String) values[i], values[i + 1]);
		}
	}

	public static DynamicObject save(DynamicObject object) {
		SaveServiceHelper.save(new DynamicObject[] { object });
		return object;
	}

	/** The ids of the entity's records that a lookup offers: those that pass its filters. */
	public static List<Object> offered(String entity, ListShowParameter lookup) {
		List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
		if (lookup.getListFilterParameter().getFilter() != null) {
			filters.add(lookup.getListFilterParameter().getFilter());
		}
		return Stream.of(BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0])))
				.map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	/** Sets a bill parameter of the entity. */
	public static void billParameter(String formId, String key, Object value) {
		DynamicObject[] found = BusinessDataServiceHelper.load("bos_billparameter", "*",
				new QFilter[] { new QFilter("formid", "=", formId) });
		DynamicObject parameters = found.length == 0 ? object("bos_billparameter", "formid", formId) : found[0];
		parameters.set(key, value);
		save(parameters);
	}

	/** The purchase app's parameters of the organisation (an organisation or its id). */
	public static void pmParams(Object org, Object... values) {
		DynamicObject params = object("bos_appparam", "appid", PM_APP, "org", org);
		set(params, values);
		save(params);
	}

	public static OperationResult operate(String operation, String entity, DynamicObject... bills) {
		return operate(operation, entity, OperateOption.create(), bills);
	}

	public static OperationResult operate(String operation, String entity, OperateOption option,
			DynamicObject... bills) {
		return OperationServiceHelper.executeOperate(operation, entity, bills, option);
	}

	/** Runs the operations one after another on the bill, each of which succeeds. */
	public static void operateAll(String entity, DynamicObject bill, String... operations) {
		for (String operation : operations) {
			succeeded(operation, operate(operation, entity, bill));
		}
	}

	/** Runs the operations one after another on the form's bill, each of which succeeds. */
	public static void operateAll(FormView view, String... operations) {
		for (String operation : operations) {
			succeeded(operation, view.invokeOperation(operation));
		}
	}

	private static void succeeded(String operation, OperationResult result) {
		Assertions.assertTrue(result.isSuccess(), () -> operation + result.getAllErrorOrValidateInfo());
	}

	/** The messages that the validator gave in the operation. */
	public static List<String> messages(OperationResult result, Class<?> validator) {
		return result.getValidateResult().getValidateErrors().stream()
				.filter(errors -> errors.getValidatorKey().equals(validator.getSimpleName()))
				.map(ValidateResult::getAllErrorInfo).flatMap(List::stream).map(error -> error.getMessage())
				.collect(Collectors.toList());
	}

	public static BigDecimal n(String value) {
		return new BigDecimal(value);
	}

	public static Date date(String day) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(day);
		} catch (ParseException e) {
			throw new IllegalArgumentException(day, e);
		}
	}

	/** Opens the list of the bill form's bills of the organisation. */
	public static ListView list(String billFormId, DynamicObject org) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		ListView view = (ListView) FormView.open(parameter);
		view.setMainOrgs(List.of((Long) org.getPkValue()));
		return view;
	}

	/** A reference as imported data gives it: by its number. */
	public static Map<String, Object> reference(String number) {
		Map<String, Object> reference = new HashMap<>();
		reference.put("importprop", "number");
		reference.put("number", number);
		return reference;
	}
}
