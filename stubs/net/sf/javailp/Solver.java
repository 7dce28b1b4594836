/*
 * Stand-in for the JavaILP interface of the same name, written from the optimizers' calls: the
 * parameters they set and the solve call that SolverGurobi hands to OR-Tools.
 */
package net.sf.javailp;

public interface Solver {
    /** Nonzero prints the solver's log. */
    String VERBOSE = "verbose";
    /** Time limit in seconds. */
    String TIMEOUT = "timeout";

    /**
     * Returns null when the problem has no feasible solution.
     */
    Result solve(Problem problem);
}
