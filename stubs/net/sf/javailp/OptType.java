/*
 * Stand-in for the JavaILP type of the same name, written from the optimizers' calls: the
 * direction of the objective that SolverGurobi hands to OR-Tools.
 */
package net.sf.javailp;

public enum OptType {
    MIN
}
