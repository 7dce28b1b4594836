/*
 * Stand-in for the JavaILP interface of the same name, written from the optimizers' calls: keeps
 * the solver parameters and hands them to each solver it makes, which solves with OR-Tools.
 */
package net.sf.javailp;

public interface SolverFactory {
    void setParameter(Object parameter, Object value);

    Solver get();
}
