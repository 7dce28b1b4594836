/*
 * Models a fixed edge network of eleven gateways with geographic coordinates. Links are weighted
 * by great-circle distance, and each device and link gets a utilization per scenario. From these
 * it derives transmission time, execution time and energy for function instances and the links
 * between them, caching every result in maps keyed by instance names. The constructor builds the
 * devices and the graph, createUtilizationData must run before any timing or energy call because
 * those read the utilization map, and clear empties the caches between evaluations.
 * evaluatePlacementOutput only sums cached values, so the timing and energy methods must have run
 * for each element of a placement beforehand.
 */
package system;

import application.Application;

import device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.interfaces.ShortestPathAlgorithm;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultUndirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;

import placement.RequestPlacementOutput;

import utils.Config;
import utils.Distribution;
import utils.NormalDistribution;
import utils.Utils;

/**
 * Timing and energy results are memoized per name key and are never recomputed until clear is
 * called, even if utilization changes.
 */
public class Network {

	//network layout and capabilities
	List<Device> edgeDevices = new ArrayList<Device>();
	/**
	 * Filled only by createNetworkGraph; getLinkLatency relies on it to turn gateway names back
	 * into graph vertices.
	 */
	Map<String, Device> nameToDevice;
	Application application;
	/**
	 * Undirected, so a link has the same weight in both directions; each weight is the haversine
	 * distance in km divided by 100 and is used as link latency.
	 */
	Graph<Device, DefaultWeightedEdge> graph;
	/**
	 * Bound to the graph at construction, so the graph must be fully built before this is created.
	 */
	DijkstraShortestPath<Device, DefaultWeightedEdge> dijkstraAlg;
	/**
	 * Keys are device names and "a=>b" for every ordered pair of distinct devices, so a=>b and
	 * b=>a hold separate values; values are percentages clamped to 0..100 when drawn from the
	 * distribution.
	 */
	Map<String, Double> utilization; //this is fixed for a given experimental scenario, but after being created it is randomly filled given a mean and std
	/**
	 * Cache keyed by "startInstance=>destinationInstance", filled by getLinkTransmissionTime and
	 * read back by the energy methods and evaluatePlacementOutput.
	 */
	Map<String, Double> time_links = new HashMap<String, Double>();
	Map<String, Double> energy_links = new HashMap<String, Double>();
	Map<String, Double> energy_residual_links = new HashMap<String, Double>();
	/**
	 * Keyed by device name, "-" and the instance part passed to getExecutionTime, unlike the
	 * energy caches below, which use the full instance name.
	 */
	Map<String, Double> time_devices = new HashMap<String, Double>();
	Map<String, Double> energy_devices = new HashMap<String, Double>();
	Map<String, Double> energy_residual_devices = new HashMap<String, Double>();
	/**
	 * Only getLinkTransmissionTime substitutes this for START and END; the energy methods take
	 * explicit location arguments instead.
	 */
	String placingDevice; //used to replace the start and end devices in mathematical approaches
	
	public Network(Application applicationConsidered, String placingDevice) {
		this.application = applicationConsidered;
		this.placingDevice = placingDevice;
		
		//create edge layer
		//create network graph
		Map<Integer, Location> locationInfo = new HashMap<Integer, Location>();
		// Coordinates are keyed by the same index 0..10 that the gateway loop below uses, so
		// gateway_i receives location i.
		Location location0 = new Location(40.71427, -74.00597);
		locationInfo.put(0, location0);
		Location location1 = new Location(41.85003, -87.65005);
		locationInfo.put(1, location1);
		Location location2 = new Location(38.89511, -77.03637);
		locationInfo.put(2, location2);
		Location location3 = new Location(47.60621, -122.33207);
		locationInfo.put(3, location3);
		Location location4 = new Location(37.36883, -122.03635);
		locationInfo.put(4, location4);
		Location location5 = new Location(34.05223, -118.24368);
		locationInfo.put(5, location5);
		Location location6 = new Location(39.73915, -104.9847);
		locationInfo.put(6, location6);
		Location location7 = new Location(39.11417, -94.62746);
		locationInfo.put(7, location7);
		Location location8 = new Location(29.76328, -95.36327);
		locationInfo.put(8, location8);		
		Location location9 = new Location(33.749 ,-84.38798);
		locationInfo.put(9, location9);			
		Location location10 = new Location(39.76838, -86.15804);
		locationInfo.put(10, location10);
				
		// Creates gateway_0 to gateway_10, all with 300 mips and type "edge".
		for (int i = 0; i < 11; i++) {
			Device gateway = createEdgeDevice("gateway_" + i, 300, Device.EDGE);
			gateway.setLocationInformation(locationInfo.get(i));
			edgeDevices.add(gateway);
		}
		
		// The graph must exist before Dijkstra is bound to it; otherwise the algorithm would
		// receive a null graph.
		createNetworkGraph();
		dijkstraAlg = new DijkstraShortestPath<Device, DefaultWeightedEdge>(graph);
		
	}
	
	private void createNetworkGraph() {
		graph = new DefaultUndirectedWeightedGraph<Device, DefaultWeightedEdge>(DefaultWeightedEdge.class);
		nameToDevice = new HashMap<String, Device>();
		
		//add vertices
		for (Device edgeDevice : this.edgeDevices) {
			// Every device created in the constructor matches this filter, so all eleven become
			// vertices.
			if (edgeDevice.getName().contains("gateway")) {
				graph.addVertex(edgeDevice);
				nameToDevice.put(edgeDevice.getName(), edgeDevice);
			}
									
		}
			
		//add links		
		graph.addEdge(nameToDevice.get("gateway_0"), nameToDevice.get("gateway_1"));
		// These fourteen links join all eleven gateways into one connected graph, so a shortest
		// path exists between any two gateways.
		graph.addEdge(nameToDevice.get("gateway_0"), nameToDevice.get("gateway_2"));
		graph.addEdge(nameToDevice.get("gateway_1"), nameToDevice.get("gateway_10"));
		graph.addEdge(nameToDevice.get("gateway_2"), nameToDevice.get("gateway_9"));
		graph.addEdge(nameToDevice.get("gateway_3"), nameToDevice.get("gateway_6"));
		graph.addEdge(nameToDevice.get("gateway_3"), nameToDevice.get("gateway_4"));
		graph.addEdge(nameToDevice.get("gateway_4"), nameToDevice.get("gateway_5"));
		graph.addEdge(nameToDevice.get("gateway_4"), nameToDevice.get("gateway_6"));
		graph.addEdge(nameToDevice.get("gateway_6"), nameToDevice.get("gateway_7"));
		graph.addEdge(nameToDevice.get("gateway_7"), nameToDevice.get("gateway_8"));
		graph.addEdge(nameToDevice.get("gateway_7"), nameToDevice.get("gateway_10"));
		graph.addEdge(nameToDevice.get("gateway_5"), nameToDevice.get("gateway_8"));
		graph.addEdge(nameToDevice.get("gateway_8"), nameToDevice.get("gateway_9"));
		graph.addEdge(nameToDevice.get("gateway_9"), nameToDevice.get("gateway_10"));
										
		//set weights
		for (DefaultWeightedEdge edge : graph.edgeSet()) {
			// Distance is symmetric, so the order of source and target does not change the weight.
			double calculatedWeight = calculateWeight(graph.getEdgeSource(edge), graph.getEdgeTarget(edge));
			graph.setEdgeWeight(edge, calculatedWeight);
		}
									
	}
	

	/**
	 * Resolves both instances to devices and returns zero when they share a device. Otherwise it
	 * returns size / free capacity + path latency, where free capacity is 500 × (1 − link
	 * utilization/100). For example, utilization 20 gives capacity 400, and size 200 with latency
	 * 3 gives 0.5 + 3 = 3.5. The result is cached under the instance pair.
	 */
	public double getLinkTransmissionTime(String startFunctionInstance, String destinationFunctionInstance) {
		
		Double linkTiming = time_links.get(startFunctionInstance + "=>" + destinationFunctionInstance);
		
		if (linkTiming == null) {
		
			//extract the communication size between these functions
			Double size = application.getTargetFunctionNwSize(Utils.getTargetFunction(startFunctionInstance + "=>" + destinationFunctionInstance));
			
			//1. get the devices involved
			Pair <String, String> nameSplitStart = Utils.splitLongFunctionInstanceName(startFunctionInstance);
			// Only the key of each pair is used from here on, and it is treated as the device
			// name.
			Pair <String, String> nameSplitDestination = Utils.splitLongFunctionInstanceName(destinationFunctionInstance);
			
			//translate to placing device in case it is mathematical
			if (nameSplitStart.getKey().equals(Utils.START) || nameSplitStart.getKey().equals(Utils.END)) {
				String value = nameSplitStart.getValue();
				nameSplitStart = new Pair<String, String>(placingDevice, value);
			}
			
			if (nameSplitDestination.getKey().equals(Utils.START) || nameSplitDestination.getKey().equals(Utils.END)) {
				String value = nameSplitDestination.getValue();
				nameSplitDestination = new Pair<String, String>(placingDevice, value);
			}
			
			//2. get the residual capacity - assume the network is homogeneous among all links
			if (nameSplitStart.getKey().equals(nameSplitDestination.getKey())) {
				linkTiming = 0.0;
			}
			else {
				// Direction matters here because a=>b and b=>a were drawn independently.
				Double currentUtilization = utilization.get(nameSplitStart.getKey() + "=>" + nameSplitDestination.getKey());
				Double availableCapacity = Config.DEFAULT_LINK_CAPACITY * (1 - (currentUtilization/100.0));
				// Sum of the shortest-path edge weights, i.e. the route's total km divided by 100.
				Double linkLatency = getLinkLatency(nameSplitStart.getKey(), nameSplitDestination.getKey());
				// Matches only a link at exactly 100% utilization, which yields a fixed time of
				// 10000 instead of a division by zero.
				if (availableCapacity == 0) {
					linkTiming = (double) Config.INFINITE;
				} else {
					linkTiming = size/availableCapacity + linkLatency;
				}
			}
						
			time_links.put(startFunctionInstance + "=>" + destinationFunctionInstance, linkTiming);
			
		}
				
		return linkTiming;
	}
	
	/**
	 * Execution time is cpu size / (500 × (1 − device utilization/100)). For example, utilization
	 * 50 gives capacity 250, and cpu size 500 gives 2.0; full utilization gives 10000. The result
	 * is cached under "device-instance".
	 */
	public double getExecutionTime(String device, String functionInstance) {
		
		Double deviceTiming = time_devices.get(device + "-" + functionInstance);
		if (deviceTiming == null) {
			//get available processing on device
			Double currentUtilization = utilization.get(device);
			//extract the cpu size of this instance
			Double size = application.getTargetFunctionCPUSize(functionInstance);
			Double availableCapacity = Config.DEFAULT_DEVICE_CAPACITY * (1 - (currentUtilization/100.0));
			if (availableCapacity == 0) {
				deviceTiming = (double) Config.INFINITE;
			} else {
				deviceTiming = size/availableCapacity;
			}
			
			time_devices.put(device + "-" + functionInstance, deviceTiming);
			
		}
			
		return deviceTiming;
	}
	
	/**
	 * A 1000 km link becomes weight 10.
	 */
	private double calculateWeight(Device source, Device destination) {
		return calculateDistance(source.getLocationInformation(), destination.getLocationInformation())/100;
	}
	
	
	/**
	 * Standard haversine formula on a sphere of radius 6371 km; for two points one degree of
	 * latitude apart on the same meridian it yields about 111.19 km.
	 */
	public double calculateDistance(Location loc1, Location loc2) { //haversine great-circle distance in km
		int earthRadius = 6371;
		
        double latDistance = Math.toRadians(loc1.latitude - loc2.latitude);
        double lonDistance = Math.toRadians(loc1.longitude - loc2.longitude);
        
        double haversine = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) 
                + Math.cos(Math.toRadians(loc1.latitude)) * Math.cos(Math.toRadians(loc2.latitude))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        
        // Using the atan2 form keeps the central angle well defined when the haversine term
        // reaches 0 or 1.
        double angularDistance = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        double distance = earthRadius * angularDistance;
        
        // Squaring and then taking the square root returns the same non-negative distance, up to
        // rounding.
        distance = Math.pow(distance, 2);
        
        return Math.sqrt(distance);
    }
	
	/**
	 * Runs Dijkstra from the start device on each call and adds the weights of the edges on the
	 * path. Both names must be gateways present in nameToDevice.
	 */
	private double getLinkLatency(String startDeviceName, String endDeviceName) {
		Device startDevice = nameToDevice.get(startDeviceName);
		Device endDevice = nameToDevice.get(endDeviceName);
		ShortestPathAlgorithm.SingleSourcePaths<Device, DefaultWeightedEdge> shortestPaths = dijkstraAlg.getPaths(startDevice);
		GraphPath<Device, DefaultWeightedEdge> pathToDestination = shortestPaths.getPath(endDevice);
		
		double totalLatency = 0;
		for (DefaultWeightedEdge link : pathToDestination.getEdgeList()) {
			totalLatency += graph.getEdgeWeight(link);
		}
		return totalLatency;
	}
	

	/**
	 * Dynamic power scales linearly with the utilization share; for example, a 40% increase with
	 * p_dyn 148 gives 59.2.
	 */
	private double getDynamicPowerForUtilization(double utilizationWithServicePlaced, double p_dyn) { //assume similar changes across all devices	
		return p_dyn * (utilizationWithServicePlaced/100);
	}
	
	/**
	 * START maps to startLocation and END to destinationLocation on either side. The returned
	 * energy depends only on the link time: (1 + 9) × time, so a time of 0.5 gives 5.0. The call
	 * to getLinkTransmissionTime also fills time_links, which evaluatePlacementOutput later reads.
	 */
	public double getLinkEnergyConsumption(String startFunctionInstanceName, String destinationFunctionInstanceName, String startLocation, String destinationLocation) {
		
		//1. get utilization
		String startDeviceName;
		if (startFunctionInstanceName == Utils.START) {
			startDeviceName = startLocation;
		} else if (startFunctionInstanceName == Utils.END) {
			startDeviceName = destinationLocation;
		} else {
			Pair<String, String> startSplit = Utils.splitLongFunctionInstanceName(startFunctionInstanceName);
			startDeviceName = startSplit.getKey();
		}
		
		String destinationDeviceName;
		if (destinationFunctionInstanceName == Utils.END) {
			destinationDeviceName = destinationLocation;
		} else if (destinationFunctionInstanceName == Utils.START) {
			destinationDeviceName = startLocation;
		} else {
			Pair<String, String> destinationSplit = Utils.splitLongFunctionInstanceName(destinationFunctionInstanceName);
			destinationDeviceName = destinationSplit.getKey();
		}
		
		
		// The result does not depend on this utilization; the link cost comes only from the
		// transmission time.
		Double currentUtilization = utilization.get(startDeviceName + "=>" + destinationDeviceName);
	
		//2. get timing of link
		double linkTiming = getLinkTransmissionTime(startFunctionInstanceName, destinationFunctionInstanceName);
		
		//3. p_idle and p_dyn of link
		double energy_link;
		if (energy_links.get(startFunctionInstanceName + "=>" + destinationFunctionInstanceName) != null) {
			energy_link = energy_links.get(startFunctionInstanceName + "=>" + destinationFunctionInstanceName);
		} else {
			int p_link_idle = Config.DEFAULT_LINK_P_IDLE;
			int p_link_dyn = Config.DEFAULT_LINK_P_DYN;
			energy_link = p_link_idle * linkTiming + p_link_dyn * linkTiming;
			energy_links.put(startFunctionInstanceName + "=>" + destinationFunctionInstanceName, energy_link);
		}
			
		return energy_link;
	}
	
	/**
	 * Same as getLinkEnergyConsumption, except a zero link time yields zero energy. The result is
	 * cached in its own map so that total and marginal values can be summed separately.
	 */
	public double getLinkMarginalEnergyConsumption(String startFunctionInstanceName, String destinationFunctionInstanceName, String startLocation, String destinationLocation) {
		String startDeviceName;
		if (startFunctionInstanceName == Utils.START) {
			startDeviceName = startLocation;
		} else if (startFunctionInstanceName == Utils.END) {
			startDeviceName = destinationLocation;
		} else {
			Pair <String, String> startSplit = Utils.splitLongFunctionInstanceName(startFunctionInstanceName);
			startDeviceName = startSplit.getKey();
		}
		
		String destinationDeviceName;
		if (destinationFunctionInstanceName == Utils.END) {
			destinationDeviceName = destinationLocation;
		} else if (destinationFunctionInstanceName == Utils.START) {
			destinationDeviceName = startLocation;
		} else {
			Pair <String, String> destinationSplit = Utils.splitLongFunctionInstanceName(destinationFunctionInstanceName);
			destinationDeviceName = destinationSplit.getKey();
		}
		
		//2. get timing of link
		double linkTiming = getLinkTransmissionTime(startFunctionInstanceName, destinationFunctionInstanceName);
		
		//3. p_idle and p_dyn of link
		double energy_residual_link;
		if (energy_residual_links.get(startFunctionInstanceName + "=>" + destinationFunctionInstanceName) != null) {
			energy_residual_link = energy_residual_links.get(startFunctionInstanceName + "=>" + destinationFunctionInstanceName);
		} else {
			// A zero time happens when both instances share a device, so no link is charged.
			if (linkTiming == 0) {
				energy_residual_link = 0;
			} else {
				int p_link_idle = Config.DEFAULT_LINK_P_IDLE;
				int p_link_dyn = Config.DEFAULT_LINK_P_DYN;
				//here assume full dynamic energy as there is a service deployed and working
				energy_residual_link = p_link_idle * linkTiming + p_link_dyn * linkTiming;
			}
			
			energy_residual_links.put(startFunctionInstanceName + "=>" + destinationFunctionInstanceName, energy_residual_link);
		}
			
		return energy_residual_link;
	}
	
	
	/**
	 * Energy is (98 + 148) × execution time, charging idle and full dynamic power for the whole
	 * run. For example, a time of 2.0 gives 492. It is cached by full instance name, while the
	 * time itself is cached by device and instance part.
	 */
	public double getInstanceEnergyConsumption(String functionInstanceName) {
		//1. get the device hosting the instance -- assume full service instance on device
		
		Pair <String, String> nameSplit = Utils.splitLongFunctionInstanceName(functionInstanceName);
		String deviceName = nameSplit.getKey();
		double energy_consumption;
		
		if (energy_devices.get(functionInstanceName) != null) {
			energy_consumption = energy_devices.get(functionInstanceName);
		} else {
			//2. get execution time on device
			double deviceTiming = getExecutionTime(deviceName, nameSplit.getValue());
			
			//3. p_idle and p_dyn of device
			int p_device_idle = Config.DEFAULT_DEVICE_P_IDLE;
			int p_device_dyn = Config.DEFAULT_DEVICE_P_DYN;
			
			energy_consumption = p_device_idle * deviceTiming + p_device_dyn * deviceTiming; //here we consider the entire service using the device even if utilization different from zero
			energy_devices.put(functionInstanceName, energy_consumption);
		}
		
		return energy_consumption;
	}
	
	/**
	 * On an idle device (utilization exactly 0) it charges idle plus full dynamic power. On a
	 * loaded device it charges only the dynamic power for raising utilization to 100%. For
	 * example, utilization 25 and time 2.0 give 148 × 0.75 × 2.0 = 222.
	 */
	public double getInstanceMarginalEnergyConsumption(String functionInstanceName) {
		//1. get the device hosting the instance -- assume full service instance on device
		
		Pair <String, String> nameSplit = Utils.splitLongFunctionInstanceName(functionInstanceName);
		String deviceName = nameSplit.getKey();
		double energy_residual_consumption;
		
		if (energy_residual_devices.get(functionInstanceName) != null) {
			energy_residual_consumption = energy_residual_devices.get(functionInstanceName);
		} else {
			//2. get execution time on device
			double deviceTiming = getExecutionTime(deviceName, nameSplit.getValue());
			
			//3. p_idle and p_dyn of device
			int p_device_idle = Config.DEFAULT_DEVICE_P_IDLE;
			int p_device_dyn = Config.DEFAULT_DEVICE_P_DYN;
			
			Double beforeUtilization = utilization.get(deviceName);
			// Idle power is charged only when the device was completely unused, as already-loaded
			// devices are assumed to pay it anyway.
			if (beforeUtilization == 0) { //if it was empty then the idle power as well is taken...
				energy_residual_consumption = p_device_idle * deviceTiming + p_device_dyn * deviceTiming;
			} else {
				double utilizationWithServicePlaced = 100; //full utilization once the service is placed
				double utilizationIncrease = utilizationWithServicePlaced - beforeUtilization;
				double p_device_dyn_util = getDynamicPowerForUtilization(utilizationIncrease, p_device_dyn);
				energy_residual_consumption = p_device_dyn_util * deviceTiming; //here utilization of less than 100% was used, as the device was already used
			}
			
			
			energy_residual_devices.put(functionInstanceName, energy_residual_consumption);
		}
		
		return energy_residual_consumption;
	}
	
	/**
	 * First pass: reports missing cached times and energies and computes any missing marginal
	 * values. Three later passes sum time, energy and marginal energy per kind. Those sums unbox
	 * the cached values, so each element must already have its time and energy computed through
	 * the methods above.
	 */
	public void evaluatePlacementOutput(RequestPlacementOutput output, String startLocationMathematical, String endLocationMathematical) {
		
		if (output == null) {
			System.out.println("No evaluation of the placement, request was infeasible");
		} else {
			List<String> elementsToCalculateTime = output.getElementsForTiming();
			output.getAppFunctionToDevice();
			
			for (String element : elementsToCalculateTime) {
				// Elements are either link names or function instance names, and each kind is
				// looked up in its own caches.
				if (Utils.isLink(element)) {
					Pair <String, String> devices = Utils.getLinkStartAndEndDevices(element);

					//transform name so we can query
					if (devices.getKey().equals(Utils.START)) {
						String endDevice = devices.getValue();
						devices = new Pair<String, String>(startLocationMathematical, endDevice);
					}
					
					if (devices.getValue().equals(Utils.END)) {
						String startDevice = devices.getKey();
						devices = new Pair<String, String>(startDevice, endLocationMathematical);
					}
					
					Double linkTiming = time_links.get(element);
					if (linkTiming == null) {
						System.out.println("ERROR link timing value not available");
					}
					
					Double energy_link = energy_links.get(element);
					if (energy_link == null) {
						System.out.println("ERROR link energy value not available");
					}
					
					Double energy_residual_link = energy_residual_links.get(element);
					if (energy_residual_link == null) {
						// The link name is split back into its two instance names so the marginal
						// energy can be computed and stored in energy_residual_links.
						Pair <String, String> linkSplit = Utils.splitLinkName(element);
						energy_residual_link = getLinkMarginalEnergyConsumption(linkSplit.getKey(), linkSplit.getValue(), startLocationMathematical, endLocationMathematical);
					}
	
				} else {
					Pair <String, String> devices = Utils.splitLongFunctionInstanceName(element);
					Double deviceTiming = time_devices.get(element);
					if (deviceTiming == null) {
						System.out.println("ERROR device timing value not available");
					}
									
					Double energy_device = energy_devices.get(element);
					if (energy_device == null) {
						System.out.println("ERROR device energy value not available");
					}
					
					Double energy_residual_device = energy_residual_devices.get(element);					
					if (energy_residual_device == null) {
						// The method stores its result in energy_residual_devices, which the
						// residual-energy loop below reads.
						energy_residual_device = getInstanceMarginalEnergyConsumption(element);
					}
					
				}
				
			}
			
			//calculate time
			double timeLink, timeDevice, timeLinkDevice;
			timeLink = 0.0;
			timeDevice = 0.0;
			timeLinkDevice = 0.0;
			
			for (String element : elementsToCalculateTime) {
				if (Utils.isLink(element)) {
					Double timeL = time_links.get(element);
					timeLink += timeL;
				} else {
					Double timeD = time_devices.get(element);
					timeDevice += timeD;
				}			
			}
			// Total latency of the placement is link time plus execution time across all elements.
			timeLinkDevice = timeLink + timeDevice;
			
			
			//calculate energy per service
			double energyLink, energyDevice, energyLinkDevice;
			energyLink = 0.0;
			energyDevice = 0.0;
			energyLinkDevice = 0.0;
			
			for (String element : elementsToCalculateTime) {
				if (Utils.isLink(element)) {
					Double energyL = energy_links.get(element);
					energyLink += energyL;
				} else {
					Double energyD = energy_devices.get(element);
					energyDevice += energyD;
				}			
			}
			// Total energy adds link and device energy.
			energyLinkDevice = energyLink + energyDevice;
			
			//calculate residual energy per service
			double energyResLink, energyResDevice, energyResLinkDevice;
			energyResLink = 0.0;
			energyResDevice = 0.0;
			energyResLinkDevice = 0.0;
			
			for (String element : elementsToCalculateTime) {
				if (Utils.isLink(element)) {
					Double energyResL = energy_residual_links.get(element);
					energyResLink += energyResL;
				} else {
					Double energyResD = energy_residual_devices.get(element);
					energyResDevice += energyResD;
				}			
			}
			// Marginal energy total, with the same split between links and devices.
			energyResLinkDevice = energyResLink + energyResDevice;
			
			System.out.println("Evaluated placement: Time " + timeLinkDevice + " Energy " + energyLinkDevice + " Residual energy "+ energyResLinkDevice + "In details - time link " + timeLink + " time device " + timeDevice
					+ " energy link " + energyLink + " energy device " + energyDevice + " energy res link " + energyResLink + " energy res device " + energyResDevice);
		}

	}
	
	/**
	 * Returns null if the Device constructor throws; the exception is only printed.
	 */
	private static Device createEdgeDevice(String nodeName, long mips, String deviceType){
		Device edgedevice = null;
		
		try {
			edgedevice = new Device(nodeName,deviceType, mips);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return edgedevice;
	}

	/**
	 * Only the caches are emptied; utilization remains, so createUtilizationData must be called
	 * again for a new scenario. Without clearing, old results computed under earlier utilization
	 * would still be returned.
	 */
	public void clear(){
		time_devices.clear();
		time_links.clear();
		energy_links.clear();
		energy_devices.clear();
		energy_residual_links.clear();
		energy_residual_devices.clear();
	}
	
	/**
	 * Draws one utilization value per gateway and per ordered gateway pair from a normal
	 * distribution with mean scenarioIndex × 10 and the given deviation. The third argument is
	 * derived from the repetition and scenario numbers.
	 */
	public void createUtilizationData(int scenarioIndex, int repetitionNumber, Boolean usingUniformLoadDistribution, int standardDeviation, Boolean linksAreLoaded) {
		
		//create lists of names of devices and links
		List<String> deviceNames = new ArrayList<String>();
		for (Device d : edgeDevices)  {
			if (d.getName().contains("gateway")) {
				deviceNames.add(d.getName());
			}			
		}
		
		//link names
		List<String> linkNames = new ArrayList<String>();
		// Eleven gateways give 11 × 10 = 110 ordered link names.
		for (String name1 : deviceNames) {
			for (String name2 : deviceNames) {
				if (!name1.equals(name2)) {
					linkNames.add(name1 +"=>" + name2);
				}
			}
		}
		
		
		//create distribution
		Distribution utilizationDistribution = new NormalDistribution(scenarioIndex*10, standardDeviation, Config.SEED + repetitionNumber+ scenarioIndex);
		utilization = new HashMap<String, Double>();
		
		//assign random utilization to devices
		for (String element : deviceNames) {
			// A value is drawn even when the uniform override applies, so the link values consume
			// the same sequence of draws either way.
			Double randomUtil = utilizationDistribution.getNextValue();
			if (randomUtil < 0) {
				randomUtil = 0.0;
			}
			if (randomUtil > 100) {
				randomUtil = 100.0;
			}
			if (usingUniformLoadDistribution) {
				// Uniform mode gives every device the same load; for example, scenario 3 gives
				// 30.0 on every device.
				randomUtil = scenarioIndex*10.0;
			}
			utilization.put(element, randomUtil);
		}
		
		//assign random utilization to links
		for (String element : linkNames) {
			Double randomUtil = utilizationDistribution.getNextValue();
			if (randomUtil < 0) {
				randomUtil = 0.0;
			}
			if (randomUtil > 100) {
				randomUtil = 100.0;
			}
			// Unloaded links get 0, so every link offers the full capacity of 500.
			if (!linksAreLoaded) {
				randomUtil = 0.0;
			} 
			utilization.put(element, randomUtil);
		}
		
		System.out.println(utilization);
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers affect this network.
	 */
	public List<Device> getEdgeDevices() {
		return edgeDevices;
	}
	
	
}
