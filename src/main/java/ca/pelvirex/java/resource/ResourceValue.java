package ca.pelvirex.java.resource;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**A value registered by a jar on the class path, as a resource META-INF/<name>. */
public class ResourceValue {
	public final String src;

	public ResourceValue(String src) {
		this.src = src;
	}

	/**Each resource META-INF/<name> on the class path, for each of the names. */
	public static List<ResourceValue> loadRegisteredValues(String[] names) throws IOException {
		List<ResourceValue> values = new ArrayList<ResourceValue>();
		ClassLoader loader = ResourceValue.class.getClassLoader();
		for (String name : names) {
			Enumeration<URL> en = loader.getResources("META-INF/" + name);
			while (en.hasMoreElements()) {
				values.add(new ResourceValue(en.nextElement().toString()));
			}
		}
		return values;
	}
}
