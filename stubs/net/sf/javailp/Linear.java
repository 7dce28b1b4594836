/*
 * Stand-in for the JavaILP class of the same name, written from the optimizers' calls: a sum of
 * coefficient and variable terms that SolverGurobi hands to OR-Tools.
 */
package net.sf.javailp;

import java.util.ArrayList;
import java.util.List;

public class Linear {
    final List<Number> coefficients = new ArrayList<>();
    final List<Object> variables = new ArrayList<>();

    public void add(Number coefficient, Object variable) {
        coefficients.add(coefficient);
        variables.add(variable);
    }
}
