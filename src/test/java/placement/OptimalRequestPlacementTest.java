/*
 * Checks both optimal request placements on the experiment's application, with two instances per
 * chain module and light load. Each tour must start and end at the start gateway, follow the chain
 * on gateways that host each module, and meet the deadline. Each optimizer must do best on its own
 * energy measure, and both must return null when a module has no instance or the load rules out
 * the deadline. The @Before method rebuilds the network for every test, so changes to placements
 * or load stay within one test.
 */
package placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import application.Application;

import device.Device;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.junit.Before;
import org.junit.Test;

import system.Network;

import utils.Utils;

public class OptimalRequestPlacementTest {
    private Application application;
    private Network network;

    @Before
    public void createScenario() throws Exception {
        application = Experiment.createApplication();
        network = new Network(application, Experiment.START_LOCATION);
        Experiment.placeFunctionInstances(2, network.getEdgeDevices());
        network.createUtilizationData(0, 0, false, 10, true);
    }

    /**
     * The tour starts and ends at the start gateway, visits the chain in order on gateways that
     * hold each module, and its links and executions fit the deadline of 100.
     */
    private void assertValidTour(RequestPlacementOutput output) {
        assertNotNull(output);
        // The visit reasons are the start, the chain in order and the destination, so with four
        // chain modules the tour has six stops.
        List<String> expectedReasons = new ArrayList<>();
        expectedReasons.add("Start");
        expectedReasons.addAll(application.getRequestChain());
        expectedReasons.add("Destination");
        assertEquals(expectedReasons, output.obtainedTourVisitReason);
        assertEquals(Experiment.START_LOCATION, output.obtainedTour.get(0));
        assertEquals(Experiment.START_LOCATION, output.obtainedTour.get(output.obtainedTour.size() - 1));
        // Only the stops between the two ends carry a module. A name that matches no edge device
        // leaves device null and fails the test with an exception.
        for (int i = 1; i < output.obtainedTour.size() - 1; i++) {
            Device device = null;
            for (Device edgeDevice : network.getEdgeDevices())
                if (edgeDevice.getName().equals(output.obtainedTour.get(i)))
                    device = edgeDevice;
            assertTrue(device.getPlacedModulesOnDevice().contains(output.obtainedTourVisitReason.get(i)));
        }
        double time = 0;
        int links = 0;
        // Re-times the tour from its elements, adding transmission time for each link and
        // execution time for each instance.
        for (String element : output.getElementsForTiming()) {
            if (Utils.isLink(element)) {
                Pair<String, String> link = Utils.splitLinkName(element);
                time += network.getLinkTransmissionTime(link.getKey(), link.getValue());
                links++;
            } else {
                Pair<String, String> instance = Utils.splitLongFunctionInstanceName(element);
                time += network.getExecutionTime(instance.getKey(), instance.getValue());
            }
        }
        // One link enters each chain module and one leaves the last module for the destination, so
        // four modules give five links.
        assertEquals(application.getRequestChain().size() + 1, links);
        assertTrue(time <= 100);
    }

    /**
     * Sums the tour's energy under one of the two measures, with the start gateway passed as both
     * the request's origin and its end.
     */
    private double energy(RequestPlacementOutput output, boolean marginal) {
        double energy = 0;
        for (String element : output.getElementsForTiming()) {
            if (Utils.isLink(element)) {
                Pair<String, String> link = Utils.splitLinkName(element);
                if (marginal)
                    energy += network.getLinkMarginalEnergyConsumption(link.getKey(), link.getValue(), Experiment.START_LOCATION, Experiment.START_LOCATION);
                else
                    energy += network.getLinkEnergyConsumption(link.getKey(), link.getValue(), Experiment.START_LOCATION, Experiment.START_LOCATION);
            } else if (marginal) {
                energy += network.getInstanceMarginalEnergyConsumption(element);
            } else {
                energy += network.getInstanceEnergyConsumption(element);
            }
        }
        return energy;
    }

    @Test
    public void overallPlacementVisitsTheChainWithinTheDeadline() {
        assertValidTour(new OptimalRequestPlacement_Overall(network).run(application, Experiment.START_LOCATION));
    }

    @Test
    public void marginalPlacementVisitsTheChainWithinTheDeadline() {
        assertValidTour(new OptimalRequestPlacement_Marginal(network).run(application, Experiment.START_LOCATION));
    }

    @Test
    public void modulesSharingTheirFirstCharactersOnOneGatewayStayApart() {
        // Puts a module whose name begins like decodingModule_edge next to it. The tour must still
        // give decodingModule_edge as the visit reason.
        for (Device device : network.getEdgeDevices())
            if (device.getPlacedModulesOnDevice().contains("decodingModule_edge"))
                device.placeModuleOnDevice("decodingModule_client");
        assertValidTour(new OptimalRequestPlacement_Overall(network).run(application, Experiment.START_LOCATION));
        assertValidTour(new OptimalRequestPlacement_Marginal(network).run(application, Experiment.START_LOCATION));
    }

    @Test
    public void eachOptimizerIsBestForItsOwnEnergy() {
        RequestPlacementOutput overall = new OptimalRequestPlacement_Overall(network).run(application, Experiment.START_LOCATION);
        RequestPlacementOutput marginal = new OptimalRequestPlacement_Marginal(network).run(application, Experiment.START_LOCATION);
        // Under its own measure, each optimizer's tour is no worse than the other's. The 1e-6
        // margin absorbs rounding in the sums.
        assertTrue(energy(marginal, true) <= energy(overall, true) + 1e-6);
        assertTrue(energy(overall, false) <= energy(marginal, false) + 1e-6);
        // On this scenario the two measures pick different tours.
        assertTrue(energy(marginal, true) < energy(overall, true) - 1e-6);
    }

    @Test
    public void overallIsNullWhenAModuleHasNoInstanceOrTheDeadlineCannotBeMet() {
        // Only the first gateway holds modules, and only decodingModule_edge and
        // encodingModule_edge. That leaves pointcloudModule and graphicoverlayModule with no
        // instance.
        Network partialNetwork = new Network(application, Experiment.START_LOCATION);
        partialNetwork.getEdgeDevices().get(0).placeModuleOnDevice("decodingModule_edge");
        partialNetwork.getEdgeDevices().get(0).placeModuleOnDevice("encodingModule_edge");
        partialNetwork.createUtilizationData(0, 0, false, 10, true);
        assertNull(new OptimalRequestPlacement_Overall(partialNetwork).run(application, Experiment.START_LOCATION));

        // Every gateway fully loaded gives each execution the time 10000.
        network.createUtilizationData(10, 0, true, 10, true);
        // This reuses the setup network, whose placement is complete, so only the full load makes
        // the request infeasible.
        assertNull(new OptimalRequestPlacement_Overall(network).run(application, Experiment.START_LOCATION));
    }

    @Test
    public void marginalIsNullWhenTheDeadlineCannotBeMet() {
        network.createUtilizationData(10, 0, true, 10, true);
        assertNull(new OptimalRequestPlacement_Marginal(network).run(application, Experiment.START_LOCATION));
    }
}
