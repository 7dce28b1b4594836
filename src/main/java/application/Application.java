/*
 * Holds an application as a list of directed module links, each with a CPU and a network tuple
 * size, plus an ordered request chain of module names. The size lookups scan every link and take
 * their value from the links whose destination is the given module.
 */
package application;

import java.util.ArrayList;
import java.util.List;

/**
 * An application made of modules connected by links, with a request chain.
 */
public class Application {

	private String appId;
	private List<AppLink> links;
	private List<String> requestChain;

	public static Application createApplication(String appId){
		return new Application(appId);
	}

	public void addAppLink(String source, String destination, double tupleCPULength, double tupleNwLength){
		getLinks().add(new AppLink(source, destination, tupleCPULength, tupleNwLength));
	}

	public Application(String applicationId) {
		setAppId(applicationId);
		setLinks(new ArrayList<AppLink>());
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public List<AppLink> getLinks() {
		return links;
	}

	public void setLinks(List<AppLink> links) {
		this.links = links;
	}

	/**
	 * Sets the order in which the instances of modules are used.
	 */
	public void setRequestChain(List<String> requestChain) {
		// The list is stored by reference, so later changes the caller makes to it also change the
		// chain.
		this.requestChain = requestChain;
	}

	public List<String> getRequestChain() {
		return this.requestChain;
	}

	/**
	 * Returns the network size of the last link ending at the module, or 0.0 when no link does.
	 * With the experiment's links, decodingModule_edge gives 250.
	 */
	public Double getTargetFunctionNwSize(String targetFunction){
		Double targetFunctionSize = 0.0;
		for (AppLink link : getLinks()) {
			if (link.getDestination().equals(targetFunction)) {
				targetFunctionSize = link.getTupleNwLength();
			}
		}
		return targetFunctionSize;
	}

	/**
	 * Uses the same last-match rule as the network lookup, with 0.0 when nothing matches. With the
	 * experiment's links, graphicoverlayModule gives 1000.
	 */
	public Double getTargetFunctionCPUSize(String targetFunction){
		Double CPUsize = 0.0;
		for (AppLink link : getLinks()) {
			if (link.getDestination().equals(targetFunction)) {
				CPUsize = link.getTupleCpuLength();
			}
		}
		return CPUsize;
	}
}
