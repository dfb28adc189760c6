/*
 * Installs a global JavaScript object named Configuration in the V8 runtime; its contains, get,
 * set and remove call the methods of the same name on the given configuration.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import ini.dcm.mediaplayer.plugin.NativePlugin;

/**
 * Gives scripts the plugin's configuration as the global Configuration (contains, get, set,
 * remove).
 */
public class ConfigurationWrapper {
    public static void register(V8 runtime, NativePlugin.Configuration configuration) {
        V8Object object = new V8Object(runtime);
        runtime.add("Configuration", object);
        object.registerJavaMethod(configuration, "contains", "contains", new Class<?>[] { String.class });
        object.registerJavaMethod(configuration, "get", "get", new Class<?>[] { String.class });
        object.registerJavaMethod(configuration, "set", "set", new Class<?>[] { String.class, String.class });
        object.registerJavaMethod(configuration, "remove", "remove", new Class<?>[] { String.class });
        // Releases only the Java handle; the runtime's global still holds the object and its
        // callbacks.
        object.close();
    }
}
