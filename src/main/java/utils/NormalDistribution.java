/*
 * Draws normally distributed values from a Random seeded at construction, so equal seeds repeat
 * the same sequence.
 */
package utils;

import java.util.Random;

public class NormalDistribution extends Distribution {
    private double mean;
    private double stdDev;


    public NormalDistribution(double mean, double stdDev, long seed) {
        setMean(mean);
        setStdDev(stdDev);
        setRandom(new Random(seed));
    }

    @Override
    public double getNextValue() {
        // Scales a standard normal draw: with mean 10 and stdDev 2, a draw of 1.5 gives 13.
        return random.nextGaussian() * stdDev + mean;
    }

    public void setMean(double m) {
        mean = m;
    }

    public void setStdDev(double s) {
        stdDev = s;
    }
}
