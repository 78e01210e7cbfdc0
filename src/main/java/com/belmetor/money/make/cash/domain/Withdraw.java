/*
 * Holds one withdrawal request: id, amount, method, destination account, status and creation time.
 * It overrides the BaseDomain getters so that name, image and payment come from method and value,
 * not from the arguments passed to super. getStatus and getName turn underscores into spaces for
 * display.
 */
package com.belmetor.money.make.cash.domain;

import org.apache.commons.lang3.StringUtils;

public class Withdraw extends BaseDomain {

    private int id;
    private double value;
    private String method;
    private String account_id;
    private String status;
    private String created_at;

    /**
     * name, image_url and payment are still stored by BaseDomain, but the overridden getters below
     * return values derived from method and value instead.
     */
    public Withdraw(String name,
                    String image_url,
                    double payment,
                    int id,
                    double value,
                    String method,
                    String account_id,
                    String status,
                    String created_at) {

        super(name, image_url ,payment);

        this.id = id;
        this.value = value;
        this.method = method;
        this.account_id = account_id;
        this.status = status;
        this.created_at = created_at;
    }

    public int getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getAccountId() {
        return account_id;
    }

    /**
     * A stored "Contact_Us" is returned as "Contact Us", the form the list adapter matches.
     */
    public String getStatus() {
        return StringUtils.replaceChars(status, '_', ' ');
    }

    public String getCreatedAt() {
        return created_at;
    }

    @Override
    public String getName() {
        // example: convert from "Weekly_Lottery_Winner" into "Weekly Lottery Winner"
        return StringUtils.replaceChars(method, '_', ' ');
    }

    @Override
    public String getImageUrl() {
        // example: convert from "Paypal" into "paypal.png"
        return StringUtils.lowerCase(method) + ".png";
    }

    /**
     * Returns the withdrawn value and ignores the payment passed to the constructor. The list
     * adapter shows this number as the row's amount.
     */
    @Override
    public double getPayment() {
        return value;
    }

    @Override
    public String toString() {
        return "Withdraw{"
                + "id=" + id + "'"
                + super.toString()
                + "', value=" + value + "', "
                + "method='" + method + "', "
                + "account_id='" + account_id + "', "
                + "status='" + status + "', "
                + "created_at='" + created_at + "'"
                + "}";
    }
}
