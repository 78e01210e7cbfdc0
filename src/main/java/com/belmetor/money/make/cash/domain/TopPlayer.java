/*
 * Holds a User built through the public-profile constructor (id, names, image, country, total),
 * plus an integer prev_position that is set once and read through getPrevPosition.
 */
package com.belmetor.money.make.cash.domain;

public class TopPlayer extends User {
    int prev_position;

    public TopPlayer(int id, String first_name, String last_name, String image_url, String country_code, int prev_position, double total) {
        super(id, first_name, last_name, image_url, country_code, total);
        this.prev_position = prev_position;
    }

    public int getPrevPosition() {
        return prev_position;
    }

    @Override
    public String toString() {
        return "TopPlayer{"
                + super.toString()
                + "'prev_position=" + prev_position
                + "}";
    }
}
