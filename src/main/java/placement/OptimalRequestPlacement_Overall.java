/*
 * Chooses which placed function instances a request should visit, and in what order, by building a
 * mixed-integer program and solving it with Gurobi through the JavaILP library. The run method
 * stores the start location, which is also used as the destination, and passes the request chain
 * to optimizationSolve. That method builds a graph of a START node, one node per module placed on
 * each edge-type device, and an END node. Binary arc and selection variables, plus integer flow
 * variables, model one START-to-END path that selects exactly one matching instance per chain
 * function in chain order, minimising link and instance energy under a time limit. The solved arcs
 * are then walked from START to END into parallel lists of devices and visited modules, which are
 * packaged into a RequestPlacementOutput together with the elements used for timing.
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

public class OptimalRequestPlacement_Overall implements RequestPlacementLogic {
    Network network;
    List<Device> edgeDevicesInArea;
    /**
     * Keyed by device name; if two devices share a name, the later one in the list wins.
     */
    Map<String, Device> edgeDevicesInAreaByName;
    /**
     * Set by run before each solve and read both by the objective's link energy and by the first
     * entry of the tour.
     */
    private String startLocation;
    private String destinationLocation;


    public OptimalRequestPlacement_Overall(Network network) {
        this.network = network;
        edgeDevicesInArea = network.getEdgeDevices();
        edgeDevicesInAreaByName = new HashMap<>();
        for (Device device : edgeDevicesInArea) {
            edgeDevicesInAreaByName.put(device.getName(), device);
        }
    }

    /**
     * Returns null when the solver gives no result. Otherwise it returns a triple of tour
     * locations, visit reasons and timing elements, so run must assign startLocation and
     * destinationLocation before calling it.
     */
    private Triple<List<String>, List<String>, List<String>> optimizationSolve(List<String> requestChain) {

        SolverFactory factory = new SolverFactoryGurobi();
        factory.setParameter(Solver.VERBOSE, 0);
        factory.setParameter(Solver.TIMEOUT, 1000); // solver timeout
        // The two lists are kept parallel: the long name "device-module" is used for Network
        // lookups and for the returned tour, while the short name at the same index forms the
        // solver variable names.
        List<String> functionInstancesLongNames = new ArrayList<>();
        List<String> functionInstancesShortNames = new ArrayList<>();
        // Index 0 always holds START; every loop over interior instances runs from 1 to size-2 and
        // depends on this layout.
        functionInstancesShortNames.add(Utils.START);
        functionInstancesLongNames.add(Utils.START);
        for (Device device : edgeDevicesInArea) {
            if (Device.EDGE.equals(device.getDeviceType()))
                for (String module : device.getPlacedModulesOnDevice()) {
                    String longName = device.getName() + "-" + module;
                    String nodeName = device.getName();
                    String shortNameDevice;
                    // The device part is the first character plus the last two, or only the last
                    // one if the second-to-last is an underscore, e.g. "edge_12" gives "e12" and
                    // "edge_5" gives "e5".
                    if (nodeName.charAt(nodeName.length() - 2) != '_')
                        shortNameDevice = "" + nodeName.charAt(0) + nodeName.charAt(nodeName.length() - 2) + nodeName.charAt(nodeName.length() - 1);
                    else
                        shortNameDevice = "" + nodeName.charAt(0) + nodeName.charAt(nodeName.length() - 1);
                    // The first two module characters and the instance's index are appended, so
                    // two instances never share a name; device names and module names each need at
                    // least two characters or charAt throws.
                    String shortName = shortNameDevice + module.charAt(0) + module.charAt(1) + functionInstancesShortNames.size();
                    functionInstancesShortNames.add(shortName);
                    functionInstancesLongNames.add(longName);
                }
        }

        // END takes the last index, so there are two more nodes than modules on edge devices.
        functionInstancesShortNames.add(Utils.END);
        functionInstancesLongNames.add(Utils.END);
        List<String> shortNameRequestChain = new ArrayList<>();
        for (String longName : requestChain) {
            String shortName = "" + longName.charAt(0) + longName.charAt(1) + longName.charAt(2);
            shortNameRequestChain.add(shortName);
        }

        // Serves as the upper bound on the flow variables and as the big-M coefficient; a chain of
        // 2 functions gives 4.
        int beta = requestChain.size() + 2;
        double deadline = 100;

        Problem problem = new Problem();

        // variables definition
        for (int i = 0; i < functionInstancesShortNames.size(); i++)
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // x for a pair of nodes is 1 when the path uses the arc from the first node to the
                // second.
                problem.setVarType("x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), Boolean.class);
            }

        // y marks an instance as selected to serve a chain function.
        for (int i = 0; i < functionInstancesShortNames.size(); i++)
            problem.setVarType("y" + functionInstancesShortNames.get(i), Boolean.class);

        for (int i = 0; i < functionInstancesShortNames.size(); i++)
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // o carries the decreasing flow that fixes the visiting order and rules out
                // detached cycles.
                problem.setVarType("o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), Integer.class);
                problem.setVarLowerBound("o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), 0);
                problem.setVarUpperBound("o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j), beta);
            }

        Linear linear = new Linear();
        // objective function
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // Each chosen arc adds the energy of that link between the two instances, with the
                // request's start and destination also passed in.
                linear.add(network.getLinkEnergyConsumption(functionInstancesLongNames.get(i), functionInstancesLongNames.get(j), startLocation, destinationLocation), "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
        }

        // Only interior nodes have an instance energy, because START and END host nothing.
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            linear.add(network.getInstanceEnergyConsumption(functionInstancesLongNames.get(i)), "y" + functionInstancesShortNames.get(i));
        }
        problem.setObjective(linear, OptType.MIN);

        // constraint 6
        linear = new Linear();
        for (int j = 0; j < functionInstancesShortNames.size(); j++)
            linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(0));
        for (int j = 0; j < functionInstancesShortNames.size(); j++)
            linear.add(-1, "x" + functionInstancesShortNames.get(0) + functionInstancesShortNames.get(j));

        // In-degree and out-degree are at most 1, so inflow minus outflow = -1 forces START to
        // have no incoming arc and exactly one outgoing arc.
        problem.add("6-source", linear, "=", -1);

        // constraint 7
        linear = new Linear();
        for (int j = 0; j < functionInstancesShortNames.size(); j++)
            linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(functionInstancesShortNames.size() - 1));
        for (int j = 0; j < functionInstancesShortNames.size(); j++)
            linear.add(-1, "x" + functionInstancesShortNames.get(functionInstancesShortNames.size() - 1) + functionInstancesShortNames.get(j));

        // Likewise END gets exactly one incoming arc and no outgoing arc.
        problem.add("7-dest", linear, "=", 1);

        // constraint 5
        linear = new Linear();
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++)
                linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(i));
            for (int j = 0; j < functionInstancesShortNames.size(); j++)
                linear.add(-1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            // Flow conservation: every interior instance has as many arcs in as out, so a path
            // entering an instance must also leave it.
            problem.add("5-regular" + i, linear, "=", 0);
            linear = new Linear();
        }


        // constraint 8
        linear = new Linear();
        for (int i = 0; i < requestChain.size(); i++) {
            for (int j = 1; j < functionInstancesShortNames.size() - 1; j++) {
                // The coefficient is 1 only for instances whose long name contains the function's
                // name, so exactly one such instance is selected per chain function.
                linear.add(isFunctionInstanceForFunction(functionInstancesLongNames.get(j), requestChain.get(i)), "y" + functionInstancesShortNames.get(j));
            }
            problem.add("8_" + i, linear, "=", 1);
            linear = new Linear();
        }

        // constraint 9
        linear = new Linear();
        for (int j = 1; j < functionInstancesShortNames.size() - 1; j++) {
            for (int k = 0; k < functionInstancesShortNames.size(); k++)
                linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(k));

            linear.add(-1, "y" + functionInstancesShortNames.get(j));

            // An instance has an outgoing arc exactly when it is selected, which ties selection to
            // being on the path.
            problem.add("9_" + j, linear, "=", 0);
            linear = new Linear();
        }

        // constraint 10
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            linear = new Linear();
            for (int j = 0; j < functionInstancesShortNames.size(); j++)
                linear.add(1, "x" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(i));
            // At most one arc enters each node.
            problem.add("10_" + i, linear, "<=", 1);
        }

        // constraint 11
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            linear = new Linear();
            for (int j = 0; j < functionInstancesShortNames.size(); j++)
                linear.add(1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            // At most one arc leaves each node.
            problem.add("11_" + i, linear, "<=", 1);
        }

        // constraint 12
        linear = new Linear();
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(1, "o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                linear.add(-beta, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                // Flow may only travel on a chosen arc, and never more than beta.
                problem.add("12_" + i + "_" + j, linear, "<=", 0);
                linear = new Linear();
            }
        }

        // constraint 13
        linear = new Linear();
        for (int j = 0; j < functionInstancesShortNames.size(); j++) {
            linear.add(1, "o" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(0));
            linear.add(-1, "o" + functionInstancesShortNames.get(0) + functionInstancesShortNames.get(j));
            linear.add(-1, "x" + functionInstancesShortNames.get(0) + functionInstancesShortNames.get(j));
        }
        // START has no inflow, so its outgoing flow is beta - 1. With a chain of 2, beta is 4, and
        // the flow on the path START, A, B, END is 3, 2, 1.
        problem.add("13-source", linear, "=", -beta);

        // constraint 13 part 2
        linear = new Linear();
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                linear.add(1, "o" + functionInstancesShortNames.get(j) + functionInstancesShortNames.get(i));
                linear.add(-1, "o" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                linear.add(-1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }
            // At each interior node, outgoing flow equals incoming flow minus its outgoing arc
            // count, so flow drops by one at each visited instance and strictly decreases along
            // the path.
            problem.add("13_" + i, linear, "=", 0);
            linear = new Linear();
        }
        // constraint 14 new
        linear = new Linear();
        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            for (int j = 1; j < functionInstancesShortNames.size() - 1; j++) {
                if (i == j)
                    continue;
                for (int k = 0; k < requestChain.size(); k++) {
                    for (int l = 0; l < requestChain.size(); l++) {
                        if (k == l)
                            continue;
                        // Applies only when instance i serves function k and instance j serves the
                        // next function k+1.
                        if (k == l - 1 && isFunctionInstanceForFunction(functionInstancesLongNames.get(i), requestChain.get(k)) == 1 && isFunctionInstanceForFunction(functionInstancesLongNames.get(j), requestChain.get(l)) == 1) {
                            // The sum over predecessors m leaves out END, which never has an
                            // outgoing arc or flow, so nothing is lost.
                            for (int m = 0; m < functionInstancesShortNames.size() - 1; m++) {
                                linear.add(isFunctionInstanceForFunction(functionInstancesLongNames.get(i), requestChain.get(k)), "o" + functionInstancesShortNames.get(m) + functionInstancesShortNames.get(i));
                                linear.add(-isFunctionInstanceForFunction(functionInstancesLongNames.get(j), requestChain.get(l)), "o" + functionInstancesShortNames.get(m) + functionInstancesShortNames.get(j));
                                linear.add(-beta, "x" + functionInstancesShortNames.get(m) + functionInstancesShortNames.get(j));
                            }
                            linear.add(-1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
                            linear.add(-beta, "y" + functionInstancesShortNames.get(i));
                            linear.add(beta, "y" + functionInstancesShortNames.get(j));
                            // When both i and j are selected, j has exactly one incoming arc, and
                            // the inequality reduces to inflow(i) ≥ inflow(j) + x(i,j). Because
                            // flow falls along the path, i must come before j. If either instance
                            // is not selected, the beta terms leave the inequality slack.
                            problem.add("14new_" + i + "_" + j + "_" + k + "_" + l, linear, ">=", -beta);
                            linear = new Linear();
                        }
                    }
                }
            }
        }
        // constraint 15
        linear = new Linear();
        for (int i = 0; i < functionInstancesShortNames.size(); i++)
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                // Sums link transmission times over the chosen arcs.
                linear.add(network.getLinkTransmissionTime(functionInstancesLongNames.get(i), functionInstancesLongNames.get(j)), "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j));
            }

        for (int i = 1; i < functionInstancesShortNames.size() - 1; i++) {
            String currentName = functionInstancesLongNames.get(i);
            Pair<String, String> nameSplit = Utils.splitLongFunctionInstanceName(currentName);
            // Adds each selected instance's execution time, looked up from the device and module
            // parts of its long name.
            linear.add(network.getExecutionTime(nameSplit.getKey(), nameSplit.getValue()), "y" + functionInstancesShortNames.get(i));
        }
        // The combined transmission and execution time must stay within the deadline of 100.
        problem.add("15", linear, "<=", deadline);

        // no self loop
        linear = new Linear();
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            linear.add(1, "x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(i));
        }
        // All x variables are binary, so a zero sum forces every self-loop arc to 0.
        problem.add("noSelfLoop", linear, "=", 0);

        // no start or end placement
        linear = new Linear();
        linear.add(1, "y" + functionInstancesShortNames.get(0));
        // START and END can never be counted as serving a function.
        problem.add("NoPlacementOnStart", linear, "=", 0);

        linear = new Linear();
        linear.add(1, "y" + functionInstancesShortNames.get(functionInstancesShortNames.size() - 1));
        problem.add("NoPlacementOnEnd", linear, "=", 0);

        Solver solver = factory.get();
        Result result = solver.solve(problem);

        // if result is null, it means request is infeasible
        if (result == null) {
            System.out.println("The request is infeasible");
            return null;
        }

        System.out.println(result);
        // finding the optimal tour
        List<String> optimalTourOrder = new LinkedList<>();
        List<String> optimalTourVisitReason = new LinkedList<>();
        List<String> allElementsForTiming = new LinkedList<>();
        Map<String, String> selectedLinks = new HashMap<>();
        // Collects each chosen arc as "source=>target" for timing and as a successor entry in
        // selectedLinks.
        for (int i = 0; i < functionInstancesShortNames.size(); i++) {
            for (int j = 0; j < functionInstancesShortNames.size(); j++) {
                if (result.getPrimalValue("x" + functionInstancesShortNames.get(i) + functionInstancesShortNames.get(j)).intValue() == 1) {
                    // Out-degree is at most 1, so each source node maps to a single successor.
                    selectedLinks.put(functionInstancesLongNames.get(i), functionInstancesLongNames.get(j));
                    allElementsForTiming.add(functionInstancesLongNames.get(i) + "=>" + functionInstancesLongNames.get(j));
                }
            }
        }
        // The tour lists locations, not nodes: it begins with the start location labelled "Start",
        // and END is replaced by the destination labelled "Destination".
        optimalTourOrder.add(startLocation);
        optimalTourVisitReason.add("Start");
        String currentInstance = selectedLinks.get(Utils.START);
        // Follows successors from START. Each instance adds its device to the tour and its module
        // as the visit reason, and its long name is appended to the timing list after the arc
        // strings.
        while (!currentInstance.equals(Utils.END)) {
            allElementsForTiming.add(currentInstance);
            Pair<String, String> instanceSplit = Utils.splitLongFunctionInstanceName(currentInstance);
            optimalTourOrder.add(instanceSplit.getKey());
            optimalTourVisitReason.add(instanceSplit.getValue());
            currentInstance = selectedLinks.get(currentInstance);

        }
        optimalTourOrder.add(destinationLocation);
        optimalTourVisitReason.add("Destination");
        return new Triple<>(optimalTourOrder, optimalTourVisitReason, allElementsForTiming);
    }

    @Override
    public RequestPlacementOutput run(Application currentApplication, String startLocation) {
        // The destination is set to the same location as the start, so the request both begins and
        // ends there.
        this.startLocation = startLocation;
        this.destinationLocation = startLocation;

        RequestPlacementOutput placement = new RequestPlacementOutput();

        List<String> requestChain = currentApplication.getRequestChain();
        Triple<List<String>, List<String>, List<String>> output = optimizationSolve(requestChain);
        // A null result from the solve step is passed straight back to the caller.
        if (output == null) {
            return null;
        }
        placement.setObtainedTour(output.getLeft());
        placement.setObtainedTourVisitReason(output.getMiddle());
        // Must run after both tour lists are set, because it reads them to build the
        // function-to-device map.
        placement.updateAppFunctionToDevice();
        placement.setElementsForTiming(output.getRight());
        return placement;
    }

    /**
     * Returns 1 when the function name occurs anywhere in the long instance name and 0 otherwise;
     * callers use the result directly as a constraint coefficient.
     */
    private int isFunctionInstanceForFunction(String longFunctionInstanceName, String functionName) {
        return longFunctionInstanceName.contains(functionName) ? 1 : 0;
    }
}
