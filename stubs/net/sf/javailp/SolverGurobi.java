/*
 * Stand-in for the JavaILP Gurobi solver, written from the optimizers' calls: it does not use
 * Gurobi, but builds each problem as an OR-Tools MPSolver model, solves it with SCIP and reads the
 * solution back.
 */
package net.sf.javailp;

import com.google.ortools.Loader;
import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies each problem variable into an OR-Tools model with its bounds and integrality, sums
 * repeated terms of the objective and of each constraint, maps each operator to a pair of bounds,
 * and solves with SCIP. A feasible but not optimal stop still yields a result, and any other
 * status gives null. Boolean and Integer values come back rounded.
 */
public class SolverGurobi implements Solver {
    private final Map<Object, Object> parameters;

    SolverGurobi(Map<Object, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public Result solve(Problem problem) {
        Loader.loadNativeLibraries();
        MPSolver solver = MPSolver.createSolver("SCIP");
        Object verbose = parameters.get(VERBOSE);
        if (verbose != null && ((Number) verbose).intValue() != 0)
            solver.enableOutput();
        Object timeout = parameters.get(TIMEOUT);
        if (timeout != null)
            solver.setTimeLimit(((Number) timeout).longValue() * 1000);

        double infinity = MPSolver.infinity();
        Map<Object, MPVariable> variables = new LinkedHashMap<>();
        for (Object variable : problem.variables) {
            Class<?> type = problem.varTypes.get(variable);
            boolean binary = type == Boolean.class;
            Number lower = problem.varLowerBounds.get(variable);
            Number upper = problem.varUpperBounds.get(variable);
            double lowerBound = lower != null ? lower.doubleValue() : binary ? 0 : -infinity;
            double upperBound = upper != null ? upper.doubleValue() : binary ? 1 : infinity;
            boolean integer = binary || type == Integer.class;
            variables.put(variable, solver.makeVar(lowerBound, upperBound, integer, variable.toString()));
        }

        MPObjective objective = solver.objective();
        for (Map.Entry<Object, Double> term : sumTerms(problem.objective).entrySet())
            objective.setCoefficient(variables.get(term.getKey()), term.getValue());
        if (problem.optType == OptType.MIN)
            objective.setMinimization();

        for (int i = 0; i < problem.constraintNames.size(); i++) {
            double rhs = problem.constraintRightHandSides.get(i).doubleValue();
            String operator = problem.constraintOperators.get(i);
            double lowerBound = operator.equals("<=") ? -infinity : rhs;
            double upperBound = operator.equals(">=") ? infinity : rhs;
            MPConstraint constraint = solver.makeConstraint(lowerBound, upperBound, problem.constraintNames.get(i));
            for (Map.Entry<Object, Double> term : sumTerms(problem.constraintLinears.get(i)).entrySet())
                constraint.setCoefficient(variables.get(term.getKey()), term.getValue());
        }

        MPSolver.ResultStatus status = solver.solve();
        if (status != MPSolver.ResultStatus.OPTIMAL && status != MPSolver.ResultStatus.FEASIBLE)
            return null;

        Result result = new Result(objective.value());
        for (Map.Entry<Object, MPVariable> variable : variables.entrySet()) {
            double value = variable.getValue().solutionValue();
            Class<?> type = problem.varTypes.get(variable.getKey());
            if (type == Boolean.class || type == Integer.class)
                result.putPrimalValue(variable.getKey(), Math.round(value));
            else
                result.putPrimalValue(variable.getKey(), value);
        }
        return result;
    }

    /**
     * A variable may appear in several terms of one Linear; OR-Tools keeps one coefficient per
     * variable, so the terms are added up first.
     */
    private static Map<Object, Double> sumTerms(Linear linear) {
        Map<Object, Double> sums = new HashMap<>();
        for (int i = 0; i < linear.variables.size(); i++)
            sums.merge(linear.variables.get(i), linear.coefficients.get(i).doubleValue(), Double::sum);
        return sums;
    }
}
