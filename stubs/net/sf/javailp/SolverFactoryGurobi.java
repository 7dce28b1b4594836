/*
 * Stand-in for the JavaILP class of the same name, written from the optimizers' calls: makes
 * SolverGurobi stand-ins, which hand each problem to OR-Tools, with the parameters set here.
 */
package net.sf.javailp;

import java.util.HashMap;
import java.util.Map;

public class SolverFactoryGurobi implements SolverFactory {
    private final Map<Object, Object> parameters = new HashMap<>();

    @Override
    public void setParameter(Object parameter, Object value) {
        parameters.put(parameter, value);
    }

    @Override
    public Solver get() {
        return new SolverGurobi(new HashMap<>(parameters));
    }
}
