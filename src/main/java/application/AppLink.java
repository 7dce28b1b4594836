/*
 * Holds one directed link of an application, from a source module to a destination module, with
 * the CPU and network tuple sizes that the size lookups read by destination.
 */
package application;

/**
 * A link between two application modules.
 */
public class AppLink {

	private String source;
	private String destination;
	private double tupleCpuLength;
	private double tupleNwLength;

	public AppLink(String source, String destination, double tupleCpuLength, double tupleNwLength) {
		this.source = source;
		this.destination = destination;
		this.tupleCpuLength = tupleCpuLength;
		this.tupleNwLength = tupleNwLength;
	}

	public String getDestination() {
		return destination;
	}

	public double getTupleCpuLength() {
		return tupleCpuLength;
	}

	public double getTupleNwLength() {
		return tupleNwLength;
	}
}
