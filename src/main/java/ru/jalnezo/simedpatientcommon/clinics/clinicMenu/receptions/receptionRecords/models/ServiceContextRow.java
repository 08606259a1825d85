package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * A service line of a reception record: cost is the price of one unit.
 */
public class ServiceContextRow {
    public int servId;
    public String servName;
    public double cost;
    public int count;
}
