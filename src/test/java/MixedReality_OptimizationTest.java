/*
 * Runs the whole experiment program with its output captured and counts its report lines. It also
 * checks, through the program's own setup method, how many instances of each chain module land on
 * the edge gateways for several requested counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import application.Application;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

import placement.Experiment;

import system.Network;

public class MixedReality_OptimizationTest {

	/**
	 * Counts non-overlapping occurrences. Splitting with limit -1 keeps trailing empty pieces, so
	 * "abab" split on "ab" gives three pieces and the count 2. Quoting makes characters such as
	 * "." match literally.
	 */
	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void experimentRunsEveryScenarioOfEveryRepetition() {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed));
			System.setErr(new PrintStream(errors));
			MixedReality_Optimization.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString();
		assertEquals("", errors.toString());
		assertTrue(text.contains("- Load distribution: NORMAL with std 10"));
		// The expected 275 runs are 25 × 11. Each run prints one scenario heading and one timing
		// line per optimizer, and each optimizer's result gives one evaluation or infeasibility
		// line.
		assertEquals(25 * 11, count(text, "Utilization scenario "));
		assertEquals(25 * 11, count(text, "OVERALL OPT Placement request execution time"));
		assertEquals(25 * 11, count(text, "MARGINAL OPT Placement request execution time"));
		assertEquals(2 * 25 * 11, count(text, "Evaluated placement: ") + count(text, "No evaluation of the placement"));
		assertTrue(count(text, "Evaluated placement: ") > 0);
	}

	@Test
	public void instancesPerModuleFollowTheCumulativeThresholds() throws Exception {
		Application application = Experiment.createApplication();
		// Each pair is the requested instance count and the expected count per chain module:
		// asking for 1 places none of them, while 2, 4 and 6 place that many.
		int[][] expected = { { 1, 0 }, { 2, 2 }, { 4, 4 }, { 6, 6 } };
		for (int[] numbers : expected) {
			// A fresh network is built per case, since placing instances changes its devices.
			Network network = new Network(application, Experiment.START_LOCATION);
			Experiment.placeFunctionInstances(numbers[0], network.getEdgeDevices());
			Map<String, Integer> instances = new HashMap<String, Integer>();
			for (Device device : network.getEdgeDevices()) {
				for (String module : device.getPlacedModulesOnDevice()) {
					instances.merge(module, 1, Integer::sum);
				}
			}
			for (String module : application.getRequestChain()) {
				// A module with no instance anywhere is missing from the map and counts as 0.
				assertEquals(module + " with " + numbers[0], numbers[1], (int) instances.getOrDefault(module, 0));
			}
		}
	}
}
