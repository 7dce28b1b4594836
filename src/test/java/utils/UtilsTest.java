/*
 * Checks how instance and link names split. An instance is a device and a task joined by a hyphen,
 * a link joins two instances with =>, and the start and end markers pass through unchanged.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math3.util.Pair;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void instanceNamesSplitIntoDeviceAndTask() {
        assertEquals(new Pair<>("gateway_0", "decodingModule_edge"), Utils.splitLongFunctionInstanceName("gateway_0-decodingModule_edge"));
        // Only the first two hyphen-separated parts are kept, so "a-b-c" gives "a" and "b".
        assertEquals(new Pair<>("a", "b"), Utils.splitLongFunctionInstanceName("a-b-c"));
        // The start marker splits into "S" and an empty task.
        assertEquals(new Pair<>("S", ""), Utils.splitLongFunctionInstanceName(Utils.START));
    }

    @Test
    public void linkNamesSplitIntoInstancesDevicesAndTarget() {
        String link = "gateway_0-decodingModule_edge=>gateway_5-pointcloudModule";
        assertTrue(Utils.isLink(link));
        assertFalse(Utils.isLink("gateway_0-decodingModule_edge"));
        assertEquals(new Pair<>("gateway_0-decodingModule_edge", "gateway_5-pointcloudModule"), Utils.splitLinkName(link));
        assertEquals(new Pair<>("gateway_0", "gateway_5"), Utils.getLinkStartAndEndDevices(link));
        assertEquals("pointcloudModule", Utils.getTargetFunction(link));
    }

    @Test
    public void startAndEndMarkersStayMarkers() {
        // A marker at either end of a link keeps its letter where a device name would appear.
        assertEquals(new Pair<>("S", "gateway_5"), Utils.getLinkStartAndEndDevices("S=>gateway_5-pointcloudModule"));
        assertEquals(new Pair<>("gateway_0", "E"), Utils.getLinkStartAndEndDevices("gateway_0-encodingModule_edge=>E"));
        assertEquals("E", Utils.getTargetFunction("gateway_0-encodingModule_edge=>E"));
        // When a marker is the target, the marker itself is returned as the target function.
        assertEquals("S", Utils.getTargetFunction("gateway_0-encodingModule_edge=>S"));
    }
}
