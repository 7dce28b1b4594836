/*
 * Stand-in for the JavaILP class of the same name, written from the optimizers' calls: the
 * objective value and variable values of the solution that OR-Tools found.
 */
package net.sf.javailp;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
    private final double objective;
    private final Map<Object, Number> primalValues = new LinkedHashMap<>();

    Result(double objective) {
        this.objective = objective;
    }

    void putPrimalValue(Object variable, Number value) {
        primalValues.put(variable, value);
    }

    public Number getPrimalValue(Object variable) {
        return primalValues.get(variable);
    }

    @Override
    public String toString() {
        return "Objective: " + objective + " " + primalValues;
    }
}
