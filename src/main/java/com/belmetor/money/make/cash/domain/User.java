/*
 * Holds user data that several constructors fill in different subsets. Whatever a constructor does
 * not set stays null, 0 or false, so a getter can return an empty value depending on how the
 * object was built. Three constructors chain to the eight-argument account constructor and then
 * add names, image or offer counts. The public-profile constructor stands alone and sets
 * country_code, which no other constructor sets. There are no setters, and redeem_ref_code has no
 * getter. The fields are package-private, so subclasses such as TopPlayer and classes in this
 * package can reach them directly.
 */
package com.belmetor.money.make.cash.domain;

public class User {
    int id;
    String email;
    String ref_id;
    int referrals;
    boolean redeem_ref_code;
    double total;

    // user representation:
    String access_token;
    String refresh_token;
    String image_url;
    String first_name;
    String last_name;
    String country_code;

    // user account:
    int completed_offers;
    int current_unused_offers;

    /**
     * Builds a profile without email, referral data or tokens; TopPlayer uses this constructor.
     */
    public User(int id, String first_name, String last_name, String image_url, String country_code, double total) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.image_url = image_url;
        this.country_code = country_code;
        this.total = total;
    }

    /**
     * Builds the account form. It sets no names, image, country or offer counts, and the other
     * account constructors start from it.
     */
    public User(int id, String email, String ref_id, int referrals, boolean redeem_ref_code, double total, String access_token, String refresh_token) {
        this.id = id;
        this.email = email;
        this.ref_id = ref_id;
        this.referrals = referrals;
        this.redeem_ref_code = redeem_ref_code;
        this.total = total;
        this.access_token = access_token;
        this.refresh_token = refresh_token;
    }

    /**
     * Adds names, image and both offer counts on top of the account constructor.
     */
    public User(int id, String email, String first_name, String last_name, String image_url, String ref_id, int completed_offers, int current_unused_offers, int referrals, boolean redeem_ref_code, double total, String access_token, String refresh_token) {
        this(id, email, ref_id, referrals, redeem_ref_code, total, access_token, refresh_token);
        this.first_name = first_name;
        this.last_name = last_name;
        this.image_url = image_url;
        this.completed_offers = completed_offers;
        this.current_unused_offers = current_unused_offers;
        this.total = total;
    }

    /**
     * Adds only the image. The nine arguments tell it apart from the ten-argument constructor that
     * adds names.
     */
    public User(int id, String email, String image_url, String ref_id, int referrals, boolean redeem_ref_code, double total, String access_token, String refresh_token) {
        this(id, email, ref_id, referrals, redeem_ref_code, total, access_token, refresh_token);
        this.image_url = image_url;
    }

    /**
     * Adds first and last name but no image.
     */
    public User(int id, String email, String first_name, String last_name, String ref_id, int referrals, boolean redeem_ref_code, double total, String access_token, String refresh_token) {
        this(id, email, ref_id, referrals, redeem_ref_code, total, access_token, refresh_token);
        this.first_name = first_name;
        this.last_name = last_name;
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public String getCountryCode() {
        return country_code;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getRefId() {
        return ref_id;
    }

    public int getCompletedOffers() {
        return completed_offers;
    }

    public int getCurrentUnusedOffers() {
        return current_unused_offers;
    }

    public int getReferrals() {
        return referrals;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public String getAccessToken() {
        return access_token;
    }

    public double getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", image_url='" + image_url + '\'' +
                ", country_code='" + country_code + '\'' +
                ", ref_id='" + ref_id + '\'' +
                ", completed_offers='" + completed_offers + '\'' +
                ", current_unused_offers='" + current_unused_offers + '\'' +
                ", referrals='" + referrals + '\'' +
                ", total=" + total +
                ", access_token=" + access_token +
                ", refresh_token=" + refresh_token +
                '}';
    }
}
