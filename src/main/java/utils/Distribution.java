/*
 * Base for random value sources that draw each value from a settable Random.
 */
package utils;

import java.util.Random;

public abstract class Distribution {
    protected Random random;

    public abstract double getNextValue();

    public void setRandom(Random r) {
        random = r;
    }
}
