/*
 * Checks the network's utilization draws, its distance, link and execution timing, its energy
 * measures and the printed evaluation of a placement. It uses the experiment's application with
 * gateway_0 as the start. Timing and energy are compared with formulas rebuilt from Config
 * constants and the drawn utilization, and cached results are checked to persist until clear.
 * Printed output is read through printedBy, which captures standard output.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import application.Application;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.util.Pair;
import org.junit.Before;
import org.junit.Test;

import placement.Experiment;
import placement.OptimalRequestPlacement_Overall;
import placement.RequestPlacementOutput;

import utils.Config;
import utils.Utils;

public class NetworkTest {
	/**
	 * This is the tolerance for comparing the rebuilt formulas with the network's own arithmetic.
	 */
	private static final double DELTA = 1e-9;
	private Application application;
	private Network network;

	@Before
	public void createNetwork() throws Exception {
		application = Experiment.createApplication();
		network = new Network(application, Experiment.START_LOCATION);
	}

	/**
	 * Runs the action with standard output redirected and returns what it printed. The finally
	 * block restores the stream even if the action throws.
	 */
	private String printedBy(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed));
			action.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void utilizationIsDrawnForEveryGatewayAndLinkWithinItsBounds() {
		for (int scenario : new int[] { 0, 10 }) {
			// Scenarios 0 and 10 are the two ends of the load range, drawn per element rather than
			// uniformly.
			network.createUtilizationData(scenario, 0, false, 10, true);
			// The expected size is 11 gateways plus 11 × 10 links. The second draw keeps the same
			// size, so each draw replaces the old entries rather than adding to them.
			assertEquals(11 + 11 * 10, network.utilization.size());
			for (Double value : network.utilization.values()) {
				assertTrue(value >= 0 && value <= 100);
			}
			// A mean of 0 or 100 with deviation 10 draws values past the bounds, which are clamped.
			assertTrue(network.utilization.containsValue(scenario * 10.0));
		}
	}

	@Test
	public void uniformLoadGivesEveryGatewayTheScenarioLoadAndUnloadedLinksZero() {
		// Uniform scenario 3 gives every gateway a load of 30, and the last argument false leaves
		// every link at 0.
		network.createUtilizationData(3, 0, true, 10, false);
		for (String element : network.utilization.keySet()) {
			assertEquals(element, Utils.isLink(element) ? 0.0 : 30.0, network.utilization.get(element), DELTA);
		}
	}

	@Test
	public void distanceIsTheGreatCircleDistance() {
		// One degree of latitude on a sphere of radius 6371 km is 6371 × π / 180 ≈ 111.19 km. The
		// 0.01 tolerance allows for that rounding.
		assertEquals(111.19, network.calculateDistance(new Location(10, 20), new Location(11, 20)), 0.01);
	}

	@Test
	public void linkTimeAndEnergyFollowCapacityLatencyAndPower() {
		network.createUtilizationData(2, 0, false, 10, true);
		// The link load is read back from the draw, so the expected time uses the same random
		// value.
		double utilization = network.utilization.get("gateway_0=>gateway_1");
		Location location0 = network.getEdgeDevices().get(0).getLocationInformation();
		Location location1 = network.getEdgeDevices().get(1).getLocationInformation();
		// gateway_0 and gateway_1 share a direct link, and the link into pointcloudModule carries 500.
		double time = 500 / (Config.DEFAULT_LINK_CAPACITY * (1 - utilization / 100)) + network.calculateDistance(location0, location1) / 100;
		String start = "gateway_0-decodingModule_edge";
		String destination = "gateway_1-pointcloudModule";
		// Transmission time is the target module's network size over the capacity left free by the
		// load, plus the distance over 100 as latency.
		assertEquals(time, network.getLinkTransmissionTime(start, destination), DELTA);
		double power = Config.DEFAULT_LINK_P_IDLE + Config.DEFAULT_LINK_P_DYN;
		assertEquals(power * time, network.getLinkEnergyConsumption(start, destination, Experiment.START_LOCATION, Experiment.START_LOCATION), DELTA);
		// Here the full and the marginal energy of the link are the same: idle plus dynamic power
		// times the transmission time.
		assertEquals(power * time, network.getLinkMarginalEnergyConsumption(start, destination, Experiment.START_LOCATION, Experiment.START_LOCATION), DELTA);

		// START stands for the placing device, gateway_0.
		assertEquals(time, network.getLinkTransmissionTime(Utils.START, destination), DELTA);
		// A link from the start marker straight to the end marker takes no time.
		assertEquals(0.0, network.getLinkTransmissionTime(Utils.START, Utils.END), DELTA);
		// Instances on one device need no link.
		assertEquals(0.0, network.getLinkMarginalEnergyConsumption(start, "gateway_0-pointcloudModule", Experiment.START_LOCATION, Experiment.START_LOCATION), DELTA);
	}

	@Test
	public void aFullyUtilizedLinkTakesTheInfiniteTime() {
		// Scenario 10 draws loads around 100, so some link is clamped to exactly 100. The search
		// below needs at least one such link.
		network.createUtilizationData(10, 0, false, 10, true);
		String fullLink = null;
		for (String element : network.utilization.keySet()) {
			if (Utils.isLink(element) && network.utilization.get(element) == 100.0) {
				fullLink = element;
			}
		}
		Pair<String, String> devices = Utils.splitLinkName(fullLink);
		// A link with no free capacity gives Config.INFINITE rather than a division by zero.
		assertEquals(Config.INFINITE, network.getLinkTransmissionTime(devices.getKey() + "-pointcloudModule", devices.getValue() + "-graphicoverlayModule"), DELTA);
	}

	@Test
	public void instanceTimeAndEnergiesChargeIdlePowerOnlyOnAnUnusedDevice() {
		String instance = "gateway_4-pointcloudModule";
		double power = Config.DEFAULT_DEVICE_P_IDLE + Config.DEFAULT_DEVICE_P_DYN;
		network.createUtilizationData(3, 0, true, 10, true);
		// Uniform scenario 3 loads gateway_4 to 30, which leaves 0.7 of its capacity for the 2000
		// CPU size of pointcloudModule.
		double time = 2000 / (Config.DEFAULT_DEVICE_CAPACITY * 0.7);
		assertEquals(time, network.getExecutionTime("gateway_4", "pointcloudModule"), DELTA);
		assertEquals(power * time, network.getInstanceEnergyConsumption(instance), DELTA);
		// The loaded device is already in use, so the marginal energy charges only dynamic power
		// scaled by the load share 0.7, with no idle power.
		assertEquals(Config.DEFAULT_DEVICE_P_DYN * 0.7 * time, network.getInstanceMarginalEnergyConsumption(instance), DELTA);

		// Results stay cached until clear, whatever the new utilization.
		network.createUtilizationData(0, 0, true, 10, true);
		assertEquals(time, network.getExecutionTime("gateway_4", "pointcloudModule"), DELTA);
		// clear drops the cached results, so the next call uses the zero load drawn before it.
		network.clear();
		time = 2000.0 / Config.DEFAULT_DEVICE_CAPACITY;
		assertEquals(time, network.getExecutionTime("gateway_4", "pointcloudModule"), DELTA);
		// At zero load the device is unused, so the marginal energy includes idle power and equals
		// the full energy.
		assertEquals(power * time, network.getInstanceMarginalEnergyConsumption(instance), DELTA);

		network.createUtilizationData(10, 0, true, 10, true);
		network.clear();
		// A full load leaves no capacity, so the execution takes Config.INFINITE.
		assertEquals(Config.INFINITE, network.getExecutionTime("gateway_4", "pointcloudModule"), DELTA);
	}

	@Test
	public void evaluationSumsTheTimesAndEnergiesOfThePlacement() throws Exception {
		Experiment.placeFunctionInstances(2, network.getEdgeDevices());
		network.createUtilizationData(0, 0, false, 10, true);
		// A complete placement under light load makes the overall optimizer return a tour. The
		// sums below are compared with what the evaluation prints.
		RequestPlacementOutput output = new OptimalRequestPlacement_Overall(network).run(application, Experiment.START_LOCATION);
		double time = 0, energy = 0, marginalEnergy = 0;
		for (String element : output.getElementsForTiming()) {
			if (Utils.isLink(element)) {
				Pair<String, String> link = Utils.splitLinkName(element);
				time += network.getLinkTransmissionTime(link.getKey(), link.getValue());
				energy += network.getLinkEnergyConsumption(link.getKey(), link.getValue(), Experiment.START_LOCATION, Experiment.START_LOCATION);
				marginalEnergy += network.getLinkMarginalEnergyConsumption(link.getKey(), link.getValue(), Experiment.START_LOCATION, Experiment.START_LOCATION);
			} else {
				Pair<String, String> instance = Utils.splitLongFunctionInstanceName(element);
				time += network.getExecutionTime(instance.getKey(), instance.getValue());
				energy += network.getInstanceEnergyConsumption(element);
				marginalEnergy += network.getInstanceMarginalEnergyConsumption(element);
			}
		}
		String printed = printedBy(() -> network.evaluatePlacementOutput(output, Experiment.START_LOCATION, Experiment.START_LOCATION));
		// The three sums are printed back to back. The last capture is lazy because no space
		// separates it from "In details".
		Matcher sums = Pattern.compile("Evaluated placement: Time (\\S+) Energy (\\S+) Residual energy (\\S+?)In details").matcher(printed);
		assertTrue(printed, sums.find());
		assertEquals(time, Double.parseDouble(sums.group(1)), 1e-6);
		assertEquals(energy, Double.parseDouble(sums.group(2)), 1e-6);
		// The printed residual energy is matched against the marginal sum.
		assertEquals(marginalEnergy, Double.parseDouble(sums.group(3)), 1e-6);
		assertTrue(!printed.contains("ERROR"));
	}

	@Test
	public void evaluationOfAnInfeasibleRequestOnlyReportsIt() {
		// A null output prints exactly this one line and nothing else.
		assertEquals("No evaluation of the placement, request was infeasible" + System.lineSeparator(), printedBy(() -> network.evaluatePlacementOutput(null, Experiment.START_LOCATION, Experiment.START_LOCATION)));
	}
}
