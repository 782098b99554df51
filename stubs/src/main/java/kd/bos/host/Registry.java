// Part of the host platform stand-in (kd.bos): the app registry that the host reads at boot, in its plainest form, one
// properties file on the class path (src/main/resources). It stands for the host's metadata: which class is joined
// to which form, entity and operation, service, report, task or queue.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Registry {

	/** The app registry: one properties file on the class path. */
	public static final String FILE = "app-registry.properties";

	private static volatile Properties entries = new Properties();

	private Registry() {
	}

	static void load() {
		Properties loaded = new Properties();
		try (InputStream in = Registry.class.getClassLoader().getResourceAsStream(FILE)) {
			loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("The app registry can't be read: " + FILE, e);
		}
		entries = loaded;
	}

	public static String get(String key) {
		String value = entries.getProperty(key);
		return value == null ? null : value.trim();
	}

	/** The comma-separated names under the key, in their order; none when the key is absent. */
	public static List<String> list(String key) {
		List<String> names = new ArrayList<>();
		String value = get(key);
		if (value != null) {
			for (String name : value.split(",")) {
				if (!name.isBlank()) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	/** The keys that start with the prefix, with the prefix cut off. */
	public static List<String> keysUnder(String prefix) {
		List<String> keys = new ArrayList<>();
		for (String key : entries.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				keys.add(key.substring(prefix.length()));
			}
		}
		return keys;
	}

	/** A new instance of the class the registry names, made by its public no-argument constructor. */
	@SuppressWarnings("unchecked")
	public static <T> T create(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The class the registry names can't be made: " + className, e);
		}
	}
}
