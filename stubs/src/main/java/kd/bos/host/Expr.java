// Part of the host platform stand-in (kd.bos): a small evaluator of the expressions the application passes to the
// host: field names (dotted paths), number, text and boolean constants, "?" parameters, arithmetic, comparisons,
// "is [not] null", "[not] in (...)", "[not] like", and/or/not, and "case when ... then ... else ... end".
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Parses expression text into a tree of Node objects by recursive descent over a token list,
 * binding from loosest to tightest as or, and, not, comparison, additive, multiplicative, unary
 * minus and primary; each "?" takes the next of the given params in order, or null once they run
 * out. Evaluating a node asks the given function for each field's value, and fields collects the
 * names the tree reads. A null operand makes comparisons, "in" and "like" false, and arithmetic
 * null except concatenation, which treats null as empty text; division by zero gives null. Only
 * abs and isnull, coalesce and ifnull are known functions.
 */
public final class Expr {

	/** A parsed expression. */
	public interface Node {
		Object eval(Function<String, Object> fields);

		/** Adds the field names the expression reads. */
		void fields(Set<String> names);
	}

	private final List<String> tokens;
	private final Object[] params;
	private int pos;
	private int paramIndex;

	private Expr(String text, Object[] params) {
		this.tokens = tokenize(text);
		this.params = params == null ? new Object[0] : params;
	}

	public static Node parse(String text, Object... params) {
		Expr parser = new Expr(text, params);
		Node node = parser.or();
		if (parser.pos < parser.tokens.size()) {
			throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.pos) + "' in: " + text);
		}
		return node;
	}

	/** Whether the text parses as one whole expression. */
	public static boolean parses(String text) {
		try {
			parse(text);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean isTrue(Object value) {
		return value instanceof Boolean ? (Boolean) value : value != null && !Boolean.FALSE.equals(value);
	}

	private static List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder literal = new StringBuilder("'");
				i++;
				while (i < text.length()) {
					if (text.charAt(i) == '\'') {
						if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
							literal.append('\'');
							i += 2;
							continue;
						}
						break;
					}
					literal.append(text.charAt(i++));
				}
				i++;
				tokens.add(literal.toString());
			} else if (Character.isDigit(c)) {
				int start = i;
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
				tokens.add(text.substring(start, i));
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
						|| text.charAt(i) == '.')) {
					i++;
				}
				tokens.add(text.substring(start, i));
			} else {
				String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
				if (two.equals(">=") || two.equals("<=") || two.equals("!=") || two.equals("<>") || two.equals("==")
						|| two.equals("||")) {
					tokens.add(two);
					i += 2;
				} else {
					tokens.add(String.valueOf(c));
					i++;
				}
			}
		}
		return tokens;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean peekWord(String word) {
		String token = peek();
		return token != null && token.equalsIgnoreCase(word);
	}

	private boolean accept(String token) {
		if (peekWord(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw new IllegalArgumentException("Expected '" + token + "' at " + peek());
		}
	}

	private Node or() {
		Node left = and();
		while (accept("or")) {
			Node l = left;
			Node r = and();
			left = node(f -> isTrue(l.eval(f)) || isTrue(r.eval(f)), l, r);
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (accept("and")) {
			Node l = left;
			Node r = not();
			left = node(f -> isTrue(l.eval(f)) && isTrue(r.eval(f)), l, r);
		}
		return left;
	}

	private Node not() {
		if (accept("not")) {
			Node inner = not();
			return node(f -> !isTrue(inner.eval(f)), inner);
		}
		return comparison();
	}

	private Node comparison() {
		Node left = additive();
		String op = peek();
		if (op == null) {
			return left;
		}
		switch (op.toLowerCase(Locale.ROOT)) {
		case "=":
		case "==":
		case "!=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=": {
			pos++;
			Node right = additive();
			return node(f -> compare(op, left.eval(f), right.eval(f)), left, right);
		}
		case "is": {
			pos++;
			boolean negate = accept("not");
			expect("null");
			return node(f -> (left.eval(f) == null) != negate, left);
		}
		case "not":
		case "in":
		case "like": {
			boolean negate = accept("not");
			if (accept("in")) {
				List<Node> items = list();
				List<Node> children = new ArrayList<>(items);
				children.add(left);
				return node(f -> {
					Object value = left.eval(f);
					boolean found = items.stream().anyMatch(item -> in(value, item.eval(f)));
					return value != null && found != negate;
				}, children.toArray(new Node[0]));
			}
			expect("like");
			Node pattern = additive();
			return node(f -> {
				Object value = left.eval(f);
				Object like = pattern.eval(f);
				return value != null && like != null && like(value.toString(), like.toString()) != negate;
			}, left, pattern);
		}
		default:
			return left;
		}
	}

	private List<Node> list() {
		expect("(");
		List<Node> items = new ArrayList<>();
		if (!accept(")")) {
			do {
				items.add(or());
			} while (accept(","));
			expect(")");
		}
		return items;
	}

	private Node additive() {
		Node left = multiplicative();
		while (true) {
			String op = peek();
			if (!"+".equals(op) && !"-".equals(op) && !"||".equals(op)) {
				return left;
			}
			pos++;
			Node l = left;
			Node r = multiplicative();
			left = node(f -> arithmetic(op, l.eval(f), r.eval(f)), l, r);
		}
	}

	private Node multiplicative() {
		Node left = unary();
		while (true) {
			String op = peek();
			if (!"*".equals(op) && !"/".equals(op) && !"%".equals(op)) {
				return left;
			}
			pos++;
			Node l = left;
			Node r = unary();
			left = node(f -> arithmetic(op, l.eval(f), r.eval(f)), l, r);
		}
	}

	private Node unary() {
		if (accept("-")) {
			Node inner = unary();
			return node(f -> arithmetic("-", 0, inner.eval(f)), inner);
		}
		return primary();
	}

	private Node primary() {
		String token = peek();
		if (token == null) {
			throw new IllegalArgumentException("Unexpected end of expression");
		}
		pos++;
		if (token.equals("(")) {
			Node inner = or();
			expect(")");
			return inner;
		}
		if (token.startsWith("'")) {
			String text = token.substring(1);
			return constant(text);
		}
		if (token.equals("?")) {
			return constant(paramIndex < params.length ? params[paramIndex++] : null);
		}
		if (Character.isDigit(token.charAt(0))) {
			return constant(number(token));
		}
		String word = token.toLowerCase(Locale.ROOT);
		switch (word) {
		case "null":
			return constant(null);
		case "true":
			return constant(Boolean.TRUE);
		case "false":
			return constant(Boolean.FALSE);
		case "case":
			return caseWhen();
		default:
			break;
		}
		if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
			throw new IllegalArgumentException("Unexpected '" + token + "'");
		}
		if ("(".equals(peek())) {
			List<Node> args = list();
			return function(word, args);
		}
		return new Node() {
			@Override
			public Object eval(Function<String, Object> fields) {
				return fields.apply(token);
			}

			@Override
			public void fields(Set<String> names) {
				names.add(token);
			}
		};
	}

	private Node caseWhen() {
		List<Node[]> branches = new ArrayList<>();
		List<Node> all = new ArrayList<>();
		while (accept("when")) {
			Node condition = or();
			expect("then");
			Node result = or();
			branches.add(new Node[] { condition, result });
			all.add(condition);
			all.add(result);
		}
		Node otherwise = accept("else") ? or() : constant(null);
		all.add(otherwise);
		expect("end");
		return node(f -> {
			for (Node[] branch : branches) {
				if (isTrue(branch[0].eval(f))) {
					return branch[1].eval(f);
				}
			}
			return otherwise.eval(f);
		}, all.toArray(new Node[0]));
	}

	private Node function(String name, List<Node> args) {
		Node[] nodes = args.toArray(new Node[0]);
		switch (name) {
		case "abs":
			return node(f -> {
				BigDecimal value = Values.toBigDecimal(nodes[0].eval(f));
				return value == null ? null : value.abs();
			}, nodes);
		case "isnull":
		case "coalesce":
		case "ifnull":
			return node(f -> {
				for (Node node : nodes) {
					Object value = node.eval(f);
					if (value != null) {
						return value;
					}
				}
				return null;
			}, nodes);
		default:
			throw new IllegalArgumentException("Unknown function: " + name);
		}
	}

	private static Node constant(Object value) {
		return new Node() {
			@Override
			public Object eval(Function<String, Object> fields) {
				return value;
			}

			@Override
			public void fields(Set<String> names) {
			}
		};
	}

	private static Node node(Function<Function<String, Object>, Object> evaluator, Node... children) {
		return new Node() {
			@Override
			public Object eval(Function<String, Object> fields) {
				return evaluator.apply(fields);
			}

			@Override
			public void fields(Set<String> names) {
				for (Node child : children) {
					child.fields(names);
				}
			}
		};
	}

	private static Object number(String token) {
		if (token.contains(".")) {
			return new BigDecimal(token);
		}
		long value = Long.parseLong(token);
		return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Object) (int) value : (Object) value;
	}

	public static boolean compare(String op, Object left, Object right) {
		if (left == null || right == null) {
			return false;
		}
		switch (op) {
		case "=":
		case "==":
			return Values.equal(left, right);
		case "!=":
		case "<>":
			return !Values.equal(left, right);
		case ">":
			return Values.compare(left, right) > 0;
		case ">=":
			return Values.compare(left, right) >= 0;
		case "<":
			return Values.compare(left, right) < 0;
		default:
			return Values.compare(left, right) <= 0;
		}
	}

	private static boolean in(Object value, Object item) {
		if (item instanceof Collection) {
			return ((Collection<?>) item).stream().anyMatch(element -> Values.equal(value, element));
		}
		if (item instanceof Object[]) {
			for (Object element : (Object[]) item) {
				if (Values.equal(value, element)) {
					return true;
				}
			}
			return false;
		}
		return Values.equal(value, item);
	}

	/** SQL "like": "%" stands for any text, "_" for one character. */
	public static boolean like(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	public static Object arithmetic(String op, Object left, Object right) {
		if ("||".equals(op) || ("+".equals(op) && (left instanceof String || right instanceof String))) {
			return (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
		}
		if (left == null || right == null) {
			return null;
		}
		boolean integral = (left instanceof Integer || left instanceof Long)
				&& (right instanceof Integer || right instanceof Long);
		if (integral && !"/".equals(op)) {
			long a = ((Number) left).longValue();
			long b = ((Number) right).longValue();
			long result = "+".equals(op) ? a + b : "-".equals(op) ? a - b : "*".equals(op) ? a * b : a % b;
			boolean ints = left instanceof Integer && right instanceof Integer;
			return ints && result >= Integer.MIN_VALUE && result <= Integer.MAX_VALUE ? (Object) (int) result
					: (Object) result;
		}
		BigDecimal a = Values.toBigDecimal(left);
		BigDecimal b = Values.toBigDecimal(right);
		switch (op) {
		case "+":
			return a.add(b);
		case "-":
			return a.subtract(b);
		case "*":
			return a.multiply(b);
		case "%":
			return a.remainder(b);
		default:
			if (b.signum() == 0) {
				return null;
			}
			return a.divide(b, Math.max(a.scale(), 10), RoundingMode.HALF_UP);
		}
	}
}
