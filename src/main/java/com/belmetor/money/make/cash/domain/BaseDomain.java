/*
 * Holds the name, image URL and payment that listed items share. Gson fills the private fields
 * through the empty constructor, and the three-argument constructor builds items in code.
 */
package com.belmetor.money.make.cash.domain;

/**
 * Fields shared by the listed items. Gson maps them by field name.
 */
public class BaseDomain {

    private String name;
    private String image_url;
    private double payment;

    public BaseDomain() {
    }

    public BaseDomain(String name, String image_url, double payment) {
        this.name = name;
        this.image_url = image_url;
        this.payment = payment;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return image_url;
    }

    public double getPayment() {
        return payment;
    }

    @Override
    public String toString() {
        // The text ends with ", " so that a subclass can append its own fields.
        return "name='" + name + "', "
                + "image_url='" + image_url + "', "
                + "payment=" + payment + ", ";
    }
}
