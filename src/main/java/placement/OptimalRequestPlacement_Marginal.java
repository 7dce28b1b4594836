/*
 * Chooses which placed function instance serves each function of a request chain, and in what
 * order they are visited, by building and solving an integer linear program through JavaILP with
 * the Gurobi solver. The constructor caches the network's edge devices. run stores the start
 * location, which also serves as the destination, then calls optimizationSolve. That method lists
 * candidate instances between a START and an END node, creates arc, usage and flow variables, and
 * minimises marginal link and instance energy under routing, ordering and deadline constraints. It
 * then walks the chosen arcs into a tour, which run packs into a RequestPlacementOutput, returning
 * null when the solver gives no result.
 */
package placement;

import application.Application;

import device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.javailp.Linear;
import net.sf.javailp.OptType;
import net.sf.javailp.Problem;
import net.sf.javailp.Result;
import net.sf.javailp.Solver;
import net.sf.javailp.SolverFactory;
import net.sf.javailp.SolverFactoryGurobi;

import org.apache.commons.math3.util.Pair;

import system.Network;

import utils.Triple;
import utils.Utils;

public class OptimalRequestPlacement_Marginal implements RequestPlacementLogic {
    Network network;
    List<Device> edgeDevicesInArea;
    /**
     * Same devices keyed by device name; a later device with an equal name replaces the earlier
     * entry.
     */
    Map<String, Device> edgeDevicesInAreaByName;
    /**
     * Written by run before each solve and read when pricing links in the objective, so run must
     * set it before optimizationSolve is called.
     */
    private String startLocation;
    private String destinationLocation;

    public OptimalRequestPlacement_Marginal(Network network){
        this.network = network;
        edgeDevicesInArea = network.getEdgeDevices();
        edgeDevicesInAreaByName = new HashMap<>();
        for(Device device: edgeDevicesInArea){
            edgeDevicesInAreaByName.put(device.getName(), device);
        }
    }

    /**
     * Returns tour locations, visit reasons and timing elements as a Triple, or null when the
     * solver returns no result; relies on startLocation and destinationLocation already being set.
     */
    private Triple<List<String>,List<String>,List<String>> optimizationSolve(List<String> requestChain) {
        SolverFactory factory = new SolverFactoryGurobi();
        factory.setParameter(Solver.VERBOSE, 0);
        factory.setParameter(Solver.TIMEOUT, 1000); // set timeout

        // initialize the long names of all function instances
        List<String> functionInstancesLongNames = new ArrayList<>();
        // The short and long lists stay index-aligned: index 0 is START, the last index is END,
        // and each index between is one module on one edge device, which is why later loops use
        // 1..size-2 to reach only real instances.
        List<String> functionInstancesShortNames = new ArrayList<>();
        functionInstancesShortNames.add(Utils.START);
        functionInstancesLongNames.add(Utils.START);
        for (Device device : edgeDevicesInArea) {
            // Only devices whose type is "edge" contribute candidate instances, even though the
            // list already comes from getEdgeDevices.
            if (Device.EDGE.equals(device.getDeviceType())) {
                for (String module : device.getPlacedModulesOnDevice()) {
                    String longName = device.getName() + "-" + module;
                    String nodeName = device.getName();
                    String shortNameDevice;
                    // Example: device "node_12" has '1' second to last, so its short form is
                    // "n12"; device "node_3" has '_' there, so its short form is "n3". Device
                    // names need at least two characters.
                    if (nodeName.charAt(nodeName.length() - 2) != '_') {
                        shortNameDevice = "" + nodeName.charAt(0) + nodeName.charAt(nodeName.length() - 2) + nodeName.charAt(nodeName.length() - 1);
                    } else {
                        shortNameDevice = "" + nodeName.charAt(0) + nodeName.charAt(nodeName.length() - 1);
                    }
                    // Appends the module's first two characters and the instance's index, so "n12"
                    // with module "filter" at index 3 gives "n12fi3" and no two instances share a
                    // name; variable names are these short names concatenated, and module names
                    // need at least two characters.
                    String shortName = shortNameDevice + module.charAt(0) + module.charAt(1) + functionInstancesShortNames.size();
                    functionInstancesShortNames.add(shortName);
                    functionInstancesLongNames.add(longName);
                }
            }
        }
        functionInstancesShortNames.add(Utils.END);
        functionInstancesLongNames.add(Utils.END);
        List<String> shortNameRequestChain = new ArrayList<>();
        for (String longName : requestChain) {
            String shortName = "" + longName.charAt(0) + longName.charAt(1) + longName.charAt(2);
            shortNameRequestChain.add(shortName);
        }

        // Upper bound for the flow variables: a chain of 3 functions gives beta 5, and the source
        // sends beta-1 = 4 units, which drop by one at each of the 3 instances and reach END with
        // 1.
        final int beta = requestChain.size() + 2;
        // Bound on summed link transmission and instance execution times in constraint "15".
        final double deadline = 100;

        Problem problem = new Problem();

        // Add decision variables
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // x marks whether the tour uses the arc from instance i to instance j.
                problem.setVarType("x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), Boolean.class);
            }
        }
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            // y marks whether an instance is used in the placement.
            problem.setVarType("y" + functionInstancesShortNames.get(i), Boolean.class);
        }
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // o carries a count that drops along the tour and is used to rule out detached
                // cycles and to order the chain.
                problem.setVarType("o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), Integer.class);
                problem.setVarLowerBound("o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), 0);
                problem.setVarUpperBound("o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), beta);
            }
        }

        // Add objective function
        Linear linear = new Linear();
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // Link energy depends on both endpoints and on the start and destination
                // locations, so the objective changes with each run call.
                linear.add(network.getLinkMarginalEnergyConsumption(functionInstancesLongNames.get(i), functionInstancesLongNames.get(j), startLocation, destinationLocation), "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
        }
        // START and END get no y term, so they add no instance energy.
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            linear.add(network.getInstanceMarginalEnergyConsumption(functionInstancesLongNames.get(i)), "y" + functionInstancesShortNames.get(i));
        }
        problem.setObjective(linear, OptType.MIN);

        // source and full tour constraints
        linear = new Linear();
        for(int j=0; j< functionInstancesShortNames.size(); j++){
            linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(0));
        }
        for(int j=0; j< functionInstancesShortNames.size(); j++){
            linear.add(-1, "x" + functionInstancesShortNames.get(0) + functionInstancesShortNames.get(j));
        }
        // In-degree minus out-degree of START is -1; with the degree limits of "10_" and "11_",
        // START has exactly one leaving arc and no entering arc.
        problem.add("6-source", linear, "=", -1);
        linear = new Linear();
        for(int j=0; j< functionInstancesShortNames.size(); j++){
            linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(functionInstancesShortNames.size() - 1));
        }
        for(int j=0; j< functionInstancesShortNames.size(); j++){
            linear.add(-1, "x" + functionInstancesShortNames.get(functionInstancesShortNames.size() - 1) + functionInstancesShortNames.get(j));
        }
        // Mirror of the source rule: END has exactly one entering arc and no leaving arc.
        problem.add("7-dest", linear, "=", 1);

        // in/out regular node constraints
        linear = new Linear();
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(i));
            }
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(-1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
            // Every real instance has as many entering as leaving arcs, so the chosen arcs form a
            // path from START to END plus possible cycles.
            problem.add("5-regular" + i, linear, "=", 0);
            linear = new Linear();
        }

        // each function of the request chain is placed exactly once
        linear = new Linear();
        for (int i = 0; i < requestChain.size(); i++) {
            for (int j = 1; j < functionInstancesShortNames.size() - 1; j++) {
                // The coefficient is 1 when the instance's long name contains the function name as
                // a substring, so exactly one matching instance is selected for each chain
                // function.
                linear.add(isFunctionInstanceForFunction(functionInstancesLongNames.get(j), requestChain.get(i)), "y" + functionInstancesShortNames.get(j));
            }
            problem.add("8_" + i, linear, "=", 1);
            linear = new Linear();
        }

        // y equals sum of outgoing x's
        linear = new Linear();
        for (int j = 1; j < functionInstancesShortNames.size() - 1; j++) {
            for (int k = 0; k < functionInstancesShortNames.size(); k++) {
                linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(k));
            }
            linear.add(-1, "y" + functionInstancesShortNames.get(j));
            // Ties y to out-degree, which "11_" limits to 0 or 1, so an instance counts as used
            // exactly when the tour leaves it.
            problem.add("9_" + j, linear, "=", 0);
            linear = new Linear();
        }

        // longer chain definitions
        // single-commodity flow formulation
        // o_{ij}<=\beta x_{ij} (new constraint for extra variables)

        for(int i=0; i<functionInstancesShortNames.size(); i++) {
            linear = new Linear();
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(i));
            }
            // At most one arc enters any node.
            problem.add("10_" + i, linear, "<=", 1);
        }

        for(int i=0; i<functionInstancesShortNames.size(); i++) {
            linear = new Linear();
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
            // At most one arc leaves any node.
            problem.add("11_" + i, linear, "<=", 1);
        }

        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // for each edge i,j
                linear = new Linear();
                linear.add(1, "o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                linear.add(-beta, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                // Flow may run only on chosen arcs, and never above beta.
                problem.add("12_" + i + "_" + j, linear, "<=", 0);
                linear = new Linear();
            }
        }

        linear = new Linear();
        for (int j = 0; j < functionInstancesShortNames.size(); j++) {
            linear.add(1, "o" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(0));
            linear.add(-1, "o" + functionInstancesShortNames.get(0) + functionInstancesShortNames.get(j));
            linear.add(-1, "x" + functionInstancesShortNames.get(0) + functionInstancesShortNames.get(j));
        }
        // Forces START to send beta minus its out-degree plus its inflow; with one leaving arc and
        // none entering, that is beta-1.
        problem.add("13-source", linear, "=", -beta);

        linear = new Linear();
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(1, "o" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(i));
                linear.add(-1, "o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                linear.add(-1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
            // Each used instance passes on one unit less than it receives, so flow strictly
            // decreases along the path; a detached cycle would need flow to drop back to its own
            // value, so cycles are excluded.
            problem.add("13_" + i, linear, "=", 0);
            linear = new Linear();
        }

        linear = new Linear();
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            for (int j = 1; j < functionInstancesShortNames.size() - 1; j++) {
                if (i != j) {
                    for (int k = 0; k < requestChain.size(); k++) {
                        for (int l = 0; l < requestChain.size(); l++) {
                            // Selects only consecutive chain positions (l = k+1) and instance
                            // pairs matching them; the k != l test is already implied.
                            if (k != l && k == l - 1 && isFunctionInstanceForFunction(functionInstancesLongNames.get(i), requestChain.get(k)) == 1 && isFunctionInstanceForFunction(functionInstancesLongNames.get(j), requestChain.get(l)) == 1) {
                                // m stops before END, leaving arcs out of END out of the sums.
                                for (int m = 0; m < functionInstancesShortNames.size() - 1; m++) {
                                    linear.add(isFunctionInstanceForFunction(functionInstancesLongNames.get(i), requestChain.get(k)), "o" + functionInstancesShortNames.get(m) + functionInstancesShortNames.get(i));
                                    linear.add(-isFunctionInstanceForFunction(functionInstancesLongNames.get(j), requestChain.get(l)), "o" + functionInstancesShortNames.get(m) + functionInstancesShortNames.get(j));
                                    linear.add(-beta, "x" + functionInstancesShortNames.get(m) + functionInstancesShortNames.get(j));
                                }
                                linear.add(-1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                                linear.add(-beta, "y" + functionInstancesShortNames.get(i));
                                linear.add(beta, "y" + functionInstancesShortNames.get(j));
                                // When both y are 1, j has one entering arc, so the inequality
                                // reduces to inflow(i) ≥ inflow(j) + x_ij; since inflow drops
                                // along the path, the instance for function k is reached before
                                // the one for function k+1. When either y is 0, the beta terms
                                // make it slack.
                                problem.add("14new_" + i + "_" + j + "_" + k + "_" + l, linear, ">=", -beta);
                                linear = new Linear();
                            }
                        }
                    }
                }
            }
        }

        //timing constraint
        linear = new Linear();
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(network.getLinkTransmissionTime(functionInstancesLongNames.get(i), functionInstancesLongNames.get(j)), "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
        }
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            String currentName = functionInstancesLongNames.get(i);
            Pair<String, String> nameSplit = Utils.splitLongFunctionInstanceName(currentName);
            linear.add(network.getExecutionTime(nameSplit.getKey(), nameSplit.getValue()), "y" + functionInstancesShortNames.get(i));
        }
        // Total transmission time on chosen arcs plus execution time of used instances must not
        // exceed the deadline.
        problem.add("15", linear, "<=", deadline);

        // self loops constraint
        linear = new Linear();
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            linear.add(1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(i));
        }
        // Forbids arcs from a node to itself, which would otherwise satisfy in/out balance at no
        // routing cost.
        problem.add("noSelfLoop", linear, "=", 0);

        // no placement at source nor dest
        linear = new Linear();
        linear.add(1, "y" + functionInstancesShortNames.get(0));
        // START and END are not placement candidates.
        problem.add("NoPlacementOnStart",linear, "=", 0);
        linear = new Linear();
        linear.add(1, "y" + functionInstancesShortNames.get(functionInstancesShortNames.size() - 1));
        problem.add("NoPlacementOnEnd",linear, "=", 0);

        Solver solver = factory.get();
        Result result = solver.solve(problem);
        // A null result, such as an infeasible model, ends the placement for this request.
        if(result == null){
            System.out.println("The request is infeasible");
            return null;
        }
        System.out.println(result);

        // create output
        List<String> optimalTourOrder = new LinkedList<>();
    	List<String> optimalTourVisitReason = new LinkedList<>();
    	List<String> allElementsForTiming = new LinkedList<>();
        Map<String, String> selectedLinks = new HashMap<>();
        for (int i=0; i<functionInstancesShortNames.size(); i++){
            for(int j = 0; j<functionInstancesShortNames.size(); j++){
                // Arc values are read as integers, and only arcs at 1 count as chosen.
                if(result.getPrimalValue("x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j)).intValue() == 1){
                    // Keyed by source node; because out-degree is at most 1, each source has at
                    // most one entry and the map gives each node's successor.
                    selectedLinks.put(functionInstancesLongNames.get(i), functionInstancesLongNames.get(j));
                    allElementsForTiming.add(functionInstancesLongNames.get(i) + "=>" + functionInstancesLongNames.get(j));
                }
            }
        }
        optimalTourOrder.add(startLocation);
        optimalTourVisitReason.add("Start");
        // Follows successors from START until END, recording each instance's device as the
        // location and its function as the visit reason.
        String currentInstance = selectedLinks.get(Utils.START);
        while(!currentInstance.equals(Utils.END)){
            allElementsForTiming.add(currentInstance);
            Pair<String, String> instanceSplit = Utils.splitLongFunctionInstanceName(currentInstance);
            optimalTourOrder.add(instanceSplit.getKey());
            optimalTourVisitReason.add(instanceSplit.getValue());
            currentInstance = selectedLinks.get(currentInstance);
        }
        // END is reported as the destination location rather than as an instance.
        optimalTourOrder.add(destinationLocation);
        optimalTourVisitReason.add("Destination");

        return new Triple<>(optimalTourOrder, optimalTourVisitReason,allElementsForTiming);
    }

    @Override
    public RequestPlacementOutput run(Application currentApplication, String startLocation) {
        this.startLocation = startLocation;
        // Destination equals start, so the tour is priced as a round trip back to the start
        // location.
        this.destinationLocation = startLocation;
        RequestPlacementOutput placement = new RequestPlacementOutput();
        List<String> requestChain = currentApplication.getRequestChain();
        Triple<List<String>, List<String>, List<String>> output = optimizationSolve(requestChain);
        // Propagates solver failure as a null placement.
        if(output == null){
            return null;
        }
        placement.setObtainedTour(output.getLeft());
        placement.setObtainedTourVisitReason(output.getMiddle());
        // Called after the tour and visit reasons are set on the output.
        placement.updateAppFunctionToDevice();
        placement.setElementsForTiming(output.getRight());
        return placement;
    }
    /**
     * A substring test rather than equality, returned as 0 or 1 so it can serve directly as a
     * constraint coefficient.
     */
    private int isFunctionInstanceForFunction(String longFunctionInstanceName, String functionName) {
        return longFunctionInstanceName.contains(functionName) ? 1 : 0;
    }
}
