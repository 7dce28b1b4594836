/*
 * Holds the geographic coordinates of a device in degrees, read by the network's distance
 * calculation.
 */
package system;

public class Location {

	double latitude;
	double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
