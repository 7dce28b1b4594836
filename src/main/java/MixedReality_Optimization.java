/*
 * Runs an experiment that compares two request-placement optimizers on a mixed-reality service. It
 * builds a four-stage application chain and a network from a chosen start gateway, then places a
 * set number of instances of each chain module on named edge gateways. Next, for 25 repetitions of
 * 11 utilization scenarios, it regenerates load data on the shared network and times each
 * optimizer's run for one request in milliseconds. It then hands each result to the network for
 * evaluation. All setup happens once, before the loops, and both optimizers read the same Network
 * object.
 */
import application.Application;

import device.Device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import placement.OptimalRequestPlacement_Marginal;
import placement.OptimalRequestPlacement_Overall;
import placement.RequestPlacementOutput;

import system.Network;

import utils.Config;

public class MixedReality_Optimization{

	/**
	 * Creates main() to run this example
	 */
	public static void main(String [] args) {
		try {
			
			// Only 2, 4 and 6 give every chain module exactly that many instances in
			// placeFunctionInstances. Other values fall back to the nearest lower threshold, so 3
			// behaves like 2, and values below 2 place nothing.
			int numberOfFunctionInstances = 2;
			Boolean usingUniformLoadDistribution = false;
			int standardDeviation = 10;
			Boolean linksAreLoaded = true;
			Boolean randomStartLocation = false;
			String appId = "MR_Service";// identifier of the application
			Application application = createApplication(appId);
						
			System.out.println("Description of the experiment:");
			System.out.println("- Number of functions instances: " + numberOfFunctionInstances);

			if (!usingUniformLoadDistribution){
				System.out.println("- Load distribution: NORMAL with std " + standardDeviation);
			}
			else{
				System.out.println("- Load distribution: UNIFORM");
			}
			System.out.println("   The (mean) load increases by 10% per scenario");
			
			if (linksAreLoaded){
				System.out.println("- Load on links: following a NORMAL distribution");
			}
			else{
				System.out.println("- Load on links: 0%");
			}
			
			if (randomStartLocation){
				System.out.println("- Start location: RANDOM ");
			}
			else{
				System.out.println("- Start location: FIXED");
			}
			
			String startLocation;
			if (randomStartLocation){
				Random randomLoc = new Random();
				// nextInt(11) yields 0 to 10, so the start is one of gateway_0 through gateway_10,
				// the same names used when placing modules.
				Integer randomStart = randomLoc.nextInt(11);
				startLocation = "gateway_" + randomStart.toString() ;
				System.out.println("Random start location is " + startLocation);
			}
			else{
				Integer randomStart = 0;
				startLocation = "gateway_" + randomStart;
				System.out.println("Non random start location is " + startLocation);
			}
			
			System.out.println("Creating the network to be used");
			// The start location is chosen once for the whole experiment, so every repetition and
			// scenario uses the same gateway.
			Network network = new Network(application,startLocation);

			System.out.println("Placing the function instances");
			placeFunctionInstances(numberOfFunctionInstances, network.getEdgeDevices());
			
			System.out.println("Optimizing the placement of one request");

			// Both optimizers are built on the same network instance, so the utilization data
			// generated inside the loop is the data each one works with.
			OptimalRequestPlacement_Overall requestPlacementManager_obj1 = new OptimalRequestPlacement_Overall(network);
			OptimalRequestPlacement_Marginal requestPlacementManager_obj2 = new OptimalRequestPlacement_Marginal(network);
			
			// For each repetition, we obtain different load values on edge servers as well as links
			// Then, we run all algorithms/techniques to solve the optimization 
			// problem and evaluate their results on the same input network status
			for (int repetition =0; repetition< Config.REPETITION_NUMBER;repetition++){
				
				System.out.println("Repetition "+ repetition);
				
				// Each scenario represents a utilization level of the edge servers
				// The mean load increases over the scenarios
				for (int scenario = 0; scenario<Config.LOAD_SCENARIO_NUMBER;scenario++){
					System.out.println("Utilization scenario " + scenario);
					
					// Resets the network before new utilization data is generated for this
					// scenario and repetition. Both optimizers below run after this single
					// generation step, so their outputs are compared on one input.
					network.clear();
					network.createUtilizationData(scenario, repetition, usingUniformLoadDistribution, standardDeviation, linksAreLoaded);
					
					// Wall-clock milliseconds are measured around run() only, and evaluation falls
					// outside the measured span. Runs faster than the clock's resolution can
					// report 0 ms.
					long startTiming = Calendar.getInstance().getTimeInMillis();
					RequestPlacementOutput output_obj1 = requestPlacementManager_obj1.run(application, startLocation);
					long endTiming = Calendar.getInstance().getTimeInMillis();
					long executionTime = endTiming-startTiming;
					System.out.println("OVERALL OPT Placement request execution time: "  + executionTime + " ms");
					// The start location is passed for both location arguments of the evaluation.
					network.evaluatePlacementOutput(output_obj1, startLocation, startLocation);
					
					startTiming = Calendar.getInstance().getTimeInMillis();
					RequestPlacementOutput output_obj2 = requestPlacementManager_obj2.run(application, startLocation);					
					endTiming = Calendar.getInstance().getTimeInMillis();
					executionTime = endTiming-startTiming;
					System.out.println("MARGINAL OPT Placement request execution time: "  + executionTime + " ms");
					network.evaluatePlacementOutput(output_obj2, startLocation, startLocation);
					
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole experiment here, so all remaining scenarios and
			// repetitions are skipped.
			e.printStackTrace();
		}
	}
	
	/**
	 * Each link carries two sizes, a CPU length and a network length, which are later looked up by
	 * destination module. For example, the link into pointcloudModule gives it CPU size 2000 and
	 * network size 500. The two client modules are only link endpoints and are not part of the
	 * request chain.
	 */
	private static Application createApplication(String appId) {
		
		Application application = Application.createApplication(appId);
		
		application.addAppLink("encodingModule_client","decodingModule_edge",200,250);
		application.addAppLink("decodingModule_edge","pointcloudModule",2000,500);
		application.addAppLink("pointcloudModule","graphicoverlayModule",1000,750);
		application.addAppLink("graphicoverlayModule","encodingModule_edge",200,500);
		application.addAppLink("encodingModule_edge","decodingModule_client",200,250);

		List<String> requestChain = new ArrayList<String>();
		// The chain lists the four edge-side modules in processing order, matching the order in
		// which the links above connect them.
		requestChain.add(0, "decodingModule_edge");
		requestChain.add(1, "pointcloudModule");
		requestChain.add(2, "graphicoverlayModule");
		requestChain.add(3, "encodingModule_edge");
		application.setRequestChain(requestChain);

		return application;
	}

	/**
	 * Places the given number of instances (2, 4 or 6) of each function on predefined edge devices. 
	 * @param numberOfInstances
	 * @param edgeDevices
	 */	
	private static void placeFunctionInstances(int numberOfInstances, List<Device> edgeDevices) {
		
		// The thresholds are cumulative: 4 runs the first two blocks and 6 runs all three. Each
		// block adds two hosts for each of the four chain modules, giving 2, 4 or 6 instances per
		// module. For example, with 4, pointcloudModule ends up on gateway_5, gateway_7, gateway_4
		// and gateway_0.
		if (numberOfInstances>=2){
			// Devices are matched by exact name, and a gateway name absent from the list simply
			// adds no instance. One device can host several different modules; with 6, for
			// example, gateway_0 collects all four.
			for (Device device : edgeDevices) {
				if(device.getName().equals("gateway_0")){
					device.placeModuleOnDevice("decodingModule_edge");
					device.placeModuleOnDevice("encodingModule_edge");
				}
				if(device.getName().equals("gateway_3")){
					device.placeModuleOnDevice("decodingModule_edge");
					device.placeModuleOnDevice("encodingModule_edge");
				}
				if(device.getName().equals("gateway_5")){
					device.placeModuleOnDevice("pointcloudModule");
				}
				if(device.getName().equals("gateway_7")){
					device.placeModuleOnDevice("pointcloudModule");
				}
				if(device.getName().equals("gateway_6")){
					device.placeModuleOnDevice("graphicoverlayModule");
				}
				if(device.getName().equals("gateway_8")){
					device.placeModuleOnDevice("graphicoverlayModule");
				}
			}
		}
		if (numberOfInstances>=4){
			for (Device device : edgeDevices) {
				if(device.getName().equals("gateway_6")){
					device.placeModuleOnDevice("decodingModule_edge");
					device.placeModuleOnDevice("encodingModule_edge");
				}
				if(device.getName().equals("gateway_9")){
					device.placeModuleOnDevice("decodingModule_edge");
					device.placeModuleOnDevice("encodingModule_edge");
				}
				if(device.getName().equals("gateway_4")){
					device.placeModuleOnDevice("pointcloudModule");
				}
				if(device.getName().equals("gateway_0")){
					device.placeModuleOnDevice("pointcloudModule");
				}
				if(device.getName().equals("gateway_2")){
					device.placeModuleOnDevice("graphicoverlayModule");
				}
				if(device.getName().equals("gateway_7")){
					device.placeModuleOnDevice("graphicoverlayModule");
				}
			}
		}
		if (numberOfInstances>=6){
			for (Device device : edgeDevices) {
				if(device.getName().equals("gateway_7")){
					device.placeModuleOnDevice("encodingModule_edge");
				}
				if(device.getName().equals("gateway_5")){
					device.placeModuleOnDevice("encodingModule_edge");
				}
				if(device.getName().equals("gateway_2")){
					device.placeModuleOnDevice("decodingModule_edge");
				}
				if(device.getName().equals("gateway_4")){
					device.placeModuleOnDevice("decodingModule_edge");
				}
				if(device.getName().equals("gateway_6")){
					device.placeModuleOnDevice("pointcloudModule");
				}
				if(device.getName().equals("gateway_10")){
					device.placeModuleOnDevice("pointcloudModule");
				}
				if(device.getName().equals("gateway_0")){
					device.placeModuleOnDevice("graphicoverlayModule");
				}
				if(device.getName().equals("gateway_9")){
					device.placeModuleOnDevice("graphicoverlayModule");
				}
			}
		}
	}	
}
