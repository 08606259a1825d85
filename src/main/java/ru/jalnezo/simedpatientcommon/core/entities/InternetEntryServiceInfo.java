package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * A service of an internet record as the server prices it: cost is the price of one unit.
 */
public class InternetEntryServiceInfo {
    private int servId;
    private String name;
    private double cost;
    private int count;

    public int getServId() {
        return servId;
    }

    public String getName() {
        return name;
    }

    public double getCost() {
        return cost;
    }

    public int getCount() {
        return count;
    }
}
