/*
 * Holds one hedge choice and renders it as HTML button text.
 */
package com.belsavex;

public class HedgeOption {
    public int ActualPercentage;
    public double Profit;
    public double BackOdds;

    public HedgeOption(int actualPercentage, double profit, double backOdds) {
        this.ActualPercentage = actualPercentage;
        this.Profit = profit;
        this.BackOdds = backOdds;
    }

    /**
     * Profit 12.5, percentage 40 and odds 2.1 give a bold "+£12.50", "(40%)" in italics, then
     * "2.10" in yellow.
     */
    public String getButtonText() {
        return String.format(
                "<b>GUARANTEE A PROFIT OF +" + "\u00a3" + "%.2f</b>" + "<i> (%s%%)</i>"
                        + "<br /> if the price drops to <font color='"
                        + "#ffdd00" + "'>%.2f</font>",
                Profit, ActualPercentage, BackOdds);
    }
}
