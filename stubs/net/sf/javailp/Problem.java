/*
 * Stand-in for the JavaILP class of the same name, written from the optimizers' calls: holds the
 * objective, the named constraints and the type and bounds of each variable until SolverGurobi
 * hands them to OR-Tools.
 */
package net.sf.javailp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Problem {
    Linear objective = new Linear();
    OptType optType = OptType.MIN;
    final List<String> constraintNames = new ArrayList<>();
    final List<Linear> constraintLinears = new ArrayList<>();
    final List<String> constraintOperators = new ArrayList<>();
    final List<Number> constraintRightHandSides = new ArrayList<>();
    final Set<Object> variables = new LinkedHashSet<>();
    final Map<Object, Class<?>> varTypes = new HashMap<>();
    final Map<Object, Number> varLowerBounds = new HashMap<>();
    final Map<Object, Number> varUpperBounds = new HashMap<>();

    public void setObjective(Linear objective, OptType optType) {
        this.objective = objective;
        this.optType = optType;
        variables.addAll(objective.variables);
    }

    /**
     * The operator is one of "=", "<=" and ">=".
     */
    public void add(String name, Linear linear, String operator, Number rhs) {
        constraintNames.add(name);
        constraintLinears.add(linear);
        constraintOperators.add(operator);
        constraintRightHandSides.add(rhs);
        variables.addAll(linear.variables);
    }

    /**
     * Boolean.class makes a 0/1 variable, Integer.class an integer one, and an untyped variable
     * stays continuous.
     */
    public void setVarType(Object variable, Class<?> type) {
        variables.add(variable);
        varTypes.put(variable, type);
    }

    public void setVarLowerBound(Object variable, Number bound) {
        variables.add(variable);
        varLowerBounds.put(variable, bound);
    }

    public void setVarUpperBound(Object variable, Number bound) {
        variables.add(variable);
        varUpperBounds.put(variable, bound);
    }
}
