/*
 * Checks the experiment application's links, chain and per-module sizes, and that a size lookup
 * takes the last link added into a module.
 */
package application;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import placement.Experiment;

public class ApplicationTest {

	@Test
	public void experimentApplicationHoldsItsLinksAndChain() throws Exception {
		Application application = Experiment.createApplication();
		assertEquals(5, application.getLinks().size());
		assertEquals(Arrays.asList("decodingModule_edge", "pointcloudModule", "graphicoverlayModule", "encodingModule_edge"), application.getRequestChain());
		assertEquals(2000.0, application.getTargetFunctionCPUSize("pointcloudModule"), 0);
		assertEquals(500.0, application.getTargetFunctionNwSize("pointcloudModule"), 0);
		// A module that no link enters gives 0 for both sizes, not an error.
		assertEquals(0.0, application.getTargetFunctionCPUSize("unknownModule"), 0);
		assertEquals(0.0, application.getTargetFunctionNwSize("unknownModule"), 0);
	}

	@Test
	public void sizeLookupsTakeTheLastLinkIntoTheModule() {
		Application application = Application.createApplication("app");
		application.addAppLink("a", "b", 10, 20);
		application.addAppLink("c", "b", 30, 40);
		// Two links enter b. The value 30 rules out the first link (10) and the sum (40), and 40
		// rules out the first link (20) and the sum (60).
		assertEquals(30.0, application.getTargetFunctionCPUSize("b"), 0);
		assertEquals(40.0, application.getTargetFunctionNwSize("b"), 0);
	}
}
