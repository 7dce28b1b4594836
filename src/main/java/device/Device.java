/*
 * Models a named edge device with a CPU capacity, a location that stays null until set, and the
 * list of module names placed on it.
 */
package device;

import java.util.ArrayList;
import java.util.List;

import system.Location;

/**
 * 
 * A device of type "edge" with a cpu capacity (mips), a location
 * and the application modules placed on it.
 *
 */
public class Device {

	protected String deviceType = null;
	public static final String EDGE = "edge";
	protected String name;
	protected Location locationInformation;
	protected double mips;
	protected List<String> modulesPlacedOnDevice;

	public Device(String name, String deviceType, double mips) {
		setName(name);
		setDeviceType(deviceType);
		this.mips = mips;
		this.modulesPlacedOnDevice  = new ArrayList<String>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Location getLocationInformation() {
		return this.locationInformation;
	}

	public void setLocationInformation(Location locationInfo) {
		this.locationInformation = locationInfo;
	}
	
	/**
	 * A module already present is ignored, so each name appears at most once per device and a
	 * repeated placement never counts as an extra instance.
	 */
	public void placeModuleOnDevice(String moduleToAdd) {
		if (!this.modulesPlacedOnDevice.contains(moduleToAdd)){
			this.modulesPlacedOnDevice.add(moduleToAdd);
		}
	}
	
	/**
	 * Returns the internal list itself, so callers see the device's placements directly and any
	 * change they make alters them.
	 */
	public List<String> getPlacedModulesOnDevice() {
		return this.modulesPlacedOnDevice;
	}

	protected void setDeviceType(String deviceType) {
		// Only the edge type is accepted. Any other value prints an error and leaves deviceType
		// null, but construction still completes.
		if(deviceType.equals(Device.EDGE)) 
			this.deviceType = deviceType;
		else System.out.println("ERROR Device type is not supported, see Device class");
	}

	public String getDeviceType() {
		return this.deviceType;
	}

}
