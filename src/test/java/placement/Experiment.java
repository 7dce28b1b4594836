/*
 * Test helper: builds the experiment's application and places its function instances through the
 * program's own private setup methods, so tests run on the same inputs as the program.
 */
package placement;

import application.Application;

import device.Device;

import java.lang.reflect.Method;
import java.util.List;

public class Experiment {
    public static final String START_LOCATION = "gateway_0";

    public static Application createApplication() throws Exception {
        Method method = Class.forName("MixedReality_Optimization").getDeclaredMethod("createApplication", String.class);
        method.setAccessible(true);
        return (Application) method.invoke(null, "MR_Service");
    }

    public static void placeFunctionInstances(int numberOfInstances, List<Device> edgeDevices) throws Exception {
        Method method = Class.forName("MixedReality_Optimization").getDeclaredMethod("placeFunctionInstances", int.class, List.class);
        method.setAccessible(true);
        method.invoke(null, numberOfInstances, edgeDevices);
    }
}
