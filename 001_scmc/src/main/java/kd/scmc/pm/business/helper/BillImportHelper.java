package kd.scmc.pm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * 单据生成类型: how the bill a form works on is being made, kept in the form's page cache under "billcretype": "1"
 * imported from a file, "2" made through the API, "3" converted from another system (its data complete, so the
 * plug-ins leave it as it comes). In the import data a reference is given as a map that names in "importprop" the
 * property it is given by, with the value under that name ({"importprop": "number", "number": "S-001"}); the API
 * gives the map without "importprop" ({"number": "S-001"} or {"id": 100}), or the bare id or number.
 */
public class BillImportHelper {

	/** The page cache key of the bill creation type. */
	private static final String BILLCRETYPE = "billcretype";
	/** 引入 */
	private static final String IMPORT = "1";
	/** API */
	private static final String API = "2";
	/** 其他系统转换 */
	private static final String OTHER_SYSTEM = "3";
	private static final String IMPORTPROP = "importprop";
	private static final String ID = "id";
	private static final String NUMBER = "number";
	/** Key of an entry's rows in the map format4ImportAndApi makes of them. */
	private static final String SOURCEDATA = "sourceData";

	/**
	 * Puts the creation type of the bills in the data into the page cache: the type the data names in its own
	 * "billcretype" where it names one; else API where a reference is given in the API's form (an id or number
	 * without "importprop"), else import.
	 */
	public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
		Map<String, Object> sourceData = sourceDataList.get(0);
		Object billCreType = sourceData.get(BILLCRETYPE);
		if (IMPORT.equals(billCreType) || API.equals(billCreType) || OTHER_SYSTEM.equals(billCreType)) {
			pageCache.put(BILLCRETYPE, (String) billCreType);
			return;
		}
		String type = IMPORT;
		for (Object value : sourceData.values()) {
			if (value instanceof Map && !((Map<?, ?>) value).containsKey(IMPORTPROP)
					&& (((Map<?, ?>) value).containsKey(ID) || ((Map<?, ?>) value).containsKey(NUMBER))) {
				type = API;
				break;
			}
		}
		pageCache.put(BILLCRETYPE, type);
	}

	/** Whether the bill is imported from a file. */
	public static boolean isImport(String billCreType) {
		return IMPORT.equals(billCreType);
	}

	/** Whether the bill is made through the API. */
	public static boolean isAPI(String billCreType) {
		return API.equals(billCreType);
	}

	/** Whether the bill is made by hand in its form: not imported, made through the API or converted. */
	public static boolean isManual(String billCreType) {
		return !isImport(billCreType) && !isAPI(billCreType) && !isSkip(billCreType);
	}

	/** Whether the bill is converted from another system, which the plug-ins leave as it comes. */
	public static boolean isSkip(String billCreType) {
		return OTHER_SYSTEM.equals(billCreType);
	}

	/**
	 * A value of the import data in the import's form: a reference as a map naming its property in "importprop"
	 * (an API map gets it: "id" where it holds an id, else "number", else its only key; a bare number is an id, other
	 * bare values a number); an entry's rows as a map holding them under "sourceData"; null for null.
	 */
	public static Map<?, ?> format4ImportAndApi(Object value) {
		if (value == null) {
			return null;
		}
		Map<String, Object> formatted = new HashMap<>(4);
		if (value instanceof List) {
			formatted.put(SOURCEDATA, value);
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.containsKey(IMPORTPROP)) {
				return map;
			}
			map.forEach((key, propValue) -> formatted.put(String.valueOf(key), propValue));
			if (map.containsKey(ID)) {
				formatted.put(IMPORTPROP, ID);
			} else if (map.containsKey(NUMBER) || map.isEmpty()) {
				formatted.put(IMPORTPROP, NUMBER);
			} else {
				formatted.put(IMPORTPROP, String.valueOf(map.keySet().iterator().next()));
			}
		} else if (value instanceof Number) {
			formatted.put(IMPORTPROP, ID);
			formatted.put(ID, ((Number) value).longValue());
		} else {
			formatted.put(IMPORTPROP, NUMBER);
			formatted.put(NUMBER, value.toString());
		}
		return formatted;
	}
}
