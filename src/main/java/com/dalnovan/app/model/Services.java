/*
 * Records one service with its id, current and next order info, status, product id and due date,
 * each as a String. The implicit no-argument constructor leaves every field null, so values arrive
 * only through setters.
 */
package com.dalnovan.app.model;

public class Services {
    private String servicesId;
    private String currentOrderInfo;
    private String nextOrderInfo;
    private String serviceStatus;
    private String prodId;
    /**
     * The due date is text in whatever format it was given, so compare or sort dates only after
     * parsing them.
     */
    private String serviceDueDate;

    public String getServicesId() {
        return servicesId;
    }

    public void setServicesId(String servicesId) {
        this.servicesId = servicesId;
    }

    public String getCurrentOrderInfo() {
        return currentOrderInfo;
    }

    public void setCurrentOrderInfo(String currentOrderInfo) {
        this.currentOrderInfo = currentOrderInfo;
    }

    public String getNextOrderInfo() {
        return nextOrderInfo;
    }

    public void setNextOrderInfo(String nextOrderInfo) {
        this.nextOrderInfo = nextOrderInfo;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getServiceDueDate() {
        return serviceDueDate;
    }

    public void setServiceDueDate(String serviceDueDate) {
        this.serviceDueDate = serviceDueDate;
    }
}
