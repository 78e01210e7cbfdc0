/*
 * Holds a share entry: BaseDomain's name, image and payment plus its own id and star rating, all
 * fixed at construction. toString prints the id before the inherited fields.
 */
package com.belmetor.money.make.cash.domain;

public class Share extends BaseDomain {

    private int id;
    private double stars;

    public Share(int id, String name, String image_url, double payment, double stars) {

        super(name, image_url ,payment);

        this.id = id;
        this.stars = stars;
    }

    public int getId() {
        return id;
    }

    public double getStars() {
        return stars;
    }

    @Override
    public String toString() {
        return "Share{"
                + "id='" + id + "'"
                + super.toString()
                + "'stars='" + stars
                + "}";
    }
}
