package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * The payment order of a reception record. paymentUrl is the page OrderPaymentActivity opens.
 */
public class Order {
    public String paymentUrl;
    public String orderNumber;
    public String orderDate;
    public Double orderSum;
    public boolean paymentStatus;
}
