/*
 * Parses names of function instances and links. Instance names have the form device-task, and link
 * names join two endpoints with "=>", where an endpoint is an instance name or one of the markers
 * S and E. getLinkStartAndEndDevices and getTargetFunction split a link, then split each endpoint
 * unless it matches a marker they check for.
 */
package utils;

import org.apache.commons.math3.util.Pair;

public class Utils {
    /*
    * splitLongFunctionInstanceName returns a Pair<String, String>
    * where the key is the device id and the value is the task id
    * if no "-" is present, the key is the whole name and the value is an empty string
    * */
    public static Pair<String, String> splitLongFunctionInstanceName(String longName) {
        if (longName.contains("-")) {
            // Only the first two pieces are kept, so "a-b-c" gives (a, b), and "-x" gives an empty
            // device id.
            String[] splitLongName = longName.split("-");
            return new Pair<>(splitLongName[0], splitLongName[1]);
        } else {
            return new Pair<>(longName, "");
        }
    }

    public static Pair<String, String> splitLinkName(String longName) {
        // Expects "=>" in the name: "d1-t1=>d2-t2" yields (d1-t1, d2-t2).
        String[] splitLongName = longName.split("=>");
        return new Pair<>(splitLongName[0], splitLongName[1]);
    }
    public static boolean isLink(String name) {
        if (name.contains("=>"))
            return true;
        else return false;
    }
    /**
     * For example, "S=>d2-t2" gives (S, d2) and "d1-t1=>E" gives (d1, E).
     */
    public static Pair<String, String> getLinkStartAndEndDevices(String linkName) {
        Pair<String, String> splitLongName = splitLinkName(linkName);
        String startDevice;
        if(splitLongName.getKey().equals(START))
            startDevice = START;
        else
            startDevice = splitLongFunctionInstanceName(splitLongName.getKey()).getKey();
        String endDevice;
        if(splitLongName.getValue().equals(END))
            endDevice = END;
        else
            endDevice = splitLongFunctionInstanceName(splitLongName.getValue()).getKey();
        return new Pair<>(startDevice, endDevice);
    }
    public static String getTargetFunction(String linkName) {
        Pair<String, String> splitLongName = splitLinkName(linkName);
        String targetFunction;
        if(splitLongName.getValue().equals(END))
            targetFunction = END;
        else if(splitLongName.getValue().equals(START))
            targetFunction = START;
        else
            targetFunction = splitLongFunctionInstanceName(splitLongName.getValue()).getValue();
        return targetFunction;
    }
    /**
     * These markers are non-final static fields, so reassigning them changes how every later link
     * is parsed.
     */
    public static String START = "S";
    public static String END = "E";


}
