/*
 * Installs a global JavaScript object named SharedData in the V8 runtime; its contains, get, set
 * and remove call the same-named methods of the given shared data.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import ini.dcm.mediaplayer.plugin.NativePlugin;

/**
 * Gives scripts the plugin's shared data as the global SharedData (contains, get, set, remove).
 */
public class SharedDataWrapper {
    public static void register(V8 runtime, NativePlugin.SharedData data) {
        V8Object object = new V8Object(runtime);
        runtime.add("SharedData", object);
        object.registerJavaMethod(data, "contains", "contains", new Class<?>[] { String.class });
        object.registerJavaMethod(data, "get", "get", new Class<?>[] { String.class });
        object.registerJavaMethod(data, "set", "set", new Class<?>[] { String.class, String.class });
        object.registerJavaMethod(data, "remove", "remove", new Class<?>[] { String.class });
        // Releases only the Java handle; the global object stays reachable from scripts.
        object.close();
    }
}
