package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 采购取数公式: the parameters of the purchase formulas that a consolidation report calls (the fields of the
 * formula form, in the order the formula takes them), and the values a formula's text gives them. A formula is
 * written =Name("value","value",...), each value quoted, several numbers of a multi-select field joined by commas.
 */
public class PmBcmFormulaParserHelper {

	private static final Map<String, List<String>> PARAMS = Map.of(
			"PurOrderQty", List.of("org", "billtype", "biztype", "supplier", "operator", "material", "begindate",
					"enddate", "selecttype"),
			"PurOrderAmount", List.of("org", "billtype", "biztype", "supplier", "operator", "currency", "begindate",
					"enddate", "selecttype"));

	/** The formula's parameters in order; none for a formula that is not the app's. */
	public static List<String> getFormulaParamNameList(String formulaNumber) {
		return new ArrayList<>(PARAMS.getOrDefault(formulaNumber, List.of()));
	}

	/**
	 * The value of each parameter that the formula text gives: the arguments of =Name(...) or the bare argument
	 * list, unquoted; a parameter without an argument is left out.
	 */
	public static Map<String, String> explainFormulaValue(String formulaNumber, String formulaStr) {
		Map<String, String> values = new HashMap<>();
		if (formulaStr == null) {
			return values;
		}
		String arguments = formulaStr.trim();
		int open = arguments.indexOf('(');
		if (arguments.startsWith("=") && open > 0 && arguments.endsWith(")")) {
			arguments = arguments.substring(open + 1, arguments.length() - 1);
		}
		String[] parts = arguments.split("\",\"");
		List<String> names = getFormulaParamNameList(formulaNumber);
		for (int i = 0; i < Math.min(parts.length, names.size()); i++) {
			values.put(names.get(i), parts[i].replace("\"", "").trim());
		}
		return values;
	}
}
