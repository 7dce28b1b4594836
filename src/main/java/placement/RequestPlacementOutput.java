/*
 * Holds a placement result: the tour of locations, a parallel list of why each location is
 * visited, and the arc and instance entries used for timing.
 */
package placement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestPlacementOutput {
    List<String> obtainedTour;
    List<String> obtainedTourVisitReason;

    List<String> elementsForTiming;
    /**
     * Built by updateAppFunctionToDevice; it stays null until that method is called.
     */
    private Map<String, String> appFunctionToDevice;

    public Map<String, String> getAppFunctionToDevice() {
        return appFunctionToDevice;
    }

    public List<String> getElementsForTiming() {
        return elementsForTiming;
    }

    public void setObtainedTour(List<String> obtainedTour) {
        this.obtainedTour = obtainedTour;
    }

    public void setObtainedTourVisitReason(List<String> obtainedTourVisitReason) {
        this.obtainedTourVisitReason = obtainedTourVisitReason;
    }

    public void setElementsForTiming(List<String> elementsForTiming) {
        this.elementsForTiming = elementsForTiming;
    }

    /**
     * Skips the first and last entries, which are the start and destination, and maps each visited
     * module to its device. If a module appears twice, the later device overwrites the earlier
     * one.
     */
    public void updateAppFunctionToDevice() {
        appFunctionToDevice = new HashMap<>();
        for (int i = 1; i < obtainedTour.size() - 1; i++)
            appFunctionToDevice.put(obtainedTourVisitReason.get(i), obtainedTour.get(i));
    }
}
