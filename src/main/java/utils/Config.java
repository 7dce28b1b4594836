/*
 * Fixed simulation settings: load scenario and repetition counts, default link and device
 * capacities in MBps, their idle and dynamic power in watts, a value named INFINITE, and a random
 * seed.
 */
package utils;

public class Config {
    public static final int LOAD_SCENARIO_NUMBER = 11;
    public static final int REPETITION_NUMBER = 25;
    public static final int DEFAULT_LINK_CAPACITY = 500; //MBps
    public static final int DEFAULT_LINK_P_IDLE = 1; //W
    public static final int DEFAULT_LINK_P_DYN = 9; //W
    public static final int DEFAULT_DEVICE_CAPACITY = 500; //MBps
    public static final int DEFAULT_DEVICE_P_IDLE = 98; //W
    public static final int DEFAULT_DEVICE_P_DYN = 148; //W
    public static final int INFINITE = 10000;
    public static final int SEED = 165746;
}
