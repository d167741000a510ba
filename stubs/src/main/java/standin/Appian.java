// Stand-in for Appian's own part, not Appian: it calls one of the plug-in's expression functions by
// name, as Appian would, handing in a ServiceContext, a ContentService over a folder and a
// SecureCredentialsStore over a properties file.
package standin;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.expression.annotations.Category;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Appian {
	private static final List<Class<?>> SERVICES = Arrays.asList(ServiceContext.class, ContentService.class, SecureCredentialsStore.class);

	// Usage: FUNCTION ARG..., with APPIAN_DOCUMENTS (a folder) and APPIAN_CREDENTIALS (a properties file).
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: FUNCTION ARG...");
			System.exit(2);
		}
		try {
			Properties credentials = new Properties();
			if (System.getenv("APPIAN_CREDENTIALS") != null)
				try (Reader in = Files.newBufferedReader(Paths.get(System.getenv("APPIAN_CREDENTIALS")))) {
					credentials.load(in);
				}
			System.out.println(call(new Documents(System.getenv("APPIAN_DOCUMENTS")), new Credentials(credentials), args[0], Arrays.copyOfRange(args, 1, args.length)));
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Finds the @Function method of that name in a class that appian-plugin.xml registers under a
	 * category it declares, and calls it. Each @Parameter takes the next argument.
	 */
	public static String call(ContentService cs, SecureCredentialsStore scs, String function, String... args) throws Throwable {
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Appian.class.getResourceAsStream("/appian-plugin.xml")).getDocumentElement();
		Set<String> categories = new HashSet<>();
		NodeList nodes = manifest.getElementsByTagName("function-category");
		for (int i = 0; i < nodes.getLength(); i++)
			categories.add(((Element) nodes.item(i)).getAttribute("key"));
		nodes = manifest.getElementsByTagName("function");
		for (int i = 0; i < nodes.getLength(); i++) {
			Class<?> c = Class.forName(((Element) nodes.item(i)).getAttribute("class"));
			Category category = c.getAnnotation(Category.class);
			if (category == null || !categories.contains(category.value()))
				continue;
			for (Method m : c.getMethods())
				if (m.getName().equals(function) && m.isAnnotationPresent(Function.class))
					return invoke(c, m, new Object[] {new ServiceContext() {}, cs, scs}, args);
		}
		throw new IllegalArgumentException("No function " + function);
	}

	private static String invoke(Class<?> c, Method m, Object[] services, String[] args) throws Throwable {
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[types.length];
		long wanted = Arrays.stream(types).filter(t -> !SERVICES.contains(t)).count();
		if (args.length != wanted)
			throw new IllegalArgumentException(m.getName() + " takes " + wanted + " arguments");
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			int service = SERVICES.indexOf(types[i]);
			values[i] = service >= 0 ? services[service] : parse(types[i], args[next++]);
		}
		try {
			return (String) m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.getConstructor().newInstance(), values);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static Object parse(Class<?> type, String arg) {
		if (type == long.class)
			return Long.parseLong(arg);
		if (type == boolean.class)
			return Boolean.parseBoolean(arg);
		if (type == String[].class)
			return arg.split(",", -1);
		return arg;
	}

	/** Document N is the file named N in the folder, and is its own current version. */
	public static class Documents implements ContentService {
		private final String folder;

		public Documents(String folder) {
			this.folder = folder;
		}

		public Long getVersionId(Long id, Integer version) throws AppianException {
			if (!new File(folder, id.toString()).isFile())
				throw new AppianException("No document " + id);
			return id;
		}

		public String getInternalFilename(Long id) {
			return new File(folder, id.toString()).getPath();
		}
	}

	/** Values named externalSystemKey.fieldId, returned by field id for their external system. */
	public static class Credentials implements SecureCredentialsStore {
		private final Properties values;

		public Credentials(Properties values) {
			this.values = values;
		}

		public Map<String, String> getSystemSecuredValues(String externalSystemKey) {
			Map<String, String> fields = new HashMap<>();
			for (String name : values.stringPropertyNames())
				if (name.startsWith(externalSystemKey + "."))
					fields.put(name.substring(externalSystemKey.length() + 1), values.getProperty(name));
			return fields;
		}
	}
}
