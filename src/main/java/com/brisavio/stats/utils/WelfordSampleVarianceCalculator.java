/*
 * Streams values through Welford's running mean and squared-deviation sum, which get divides into
 * a sample variance.
 */
package com.brisavio.stats.utils;

public class WelfordSampleVarianceCalculator {
    private int              totalNumbers     =  0;
    private double           previousM;
    private double           lastM;
    private double           previousS;
    private double           lastS;


    /**
     * Resetting the count suffices, as the next push reinitializes mean and sum.
     */
    public void clear(){
        totalNumbers = 0;
    }

    public void push(double addedValue){
        totalNumbers++;

        if (totalNumbers == 1){
            lastM = addedValue;
            previousM = addedValue;
            previousS = 0.0;
        } else {
            lastM = previousM + (addedValue - previousM) / totalNumbers;
            // Pushing 2 then 4 gives mean 3 and sum (4-2)·(4-3) = 2.
            lastS = previousS + (addedValue - previousM) * (addedValue - lastM);
            previousM = lastM;
            previousS = lastS;
        }
    }

    public double get(){
        double result = 0.0;

        // Fewer than two values would divide by zero, so 0.0 is returned; for 2 and 4, 2 / 1 = 2.
        if ((totalNumbers > 1) ){
            // for population use totalNumbers size not totalNumbers - 1
            result  = (lastS / (totalNumbers - 1) );
        }

        return result;
    }

    public double getAndReset(){
        double result = get();
        clear();

        return result;
    }

}
