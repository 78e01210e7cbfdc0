/*
 * Holds a withdrawal method: its id, type, minimum withdrawal, minimum completed campaigns, the
 * amounts that can be chosen, and included and excluded country lists.
 * getAvailableOptionsAsStringList filters the amounts against the money held by the current user,
 * read from the entity User singleton, and turns the remaining ones into labels. No country
 * filtering or minimum check happens here; those values are only stored and returned.
 */
package com.belmetor.money.make.cash.domain;

import java.util.ArrayList;
import java.util.List;

public class WithdrawMethod extends BaseDomain {

    private int id;
    private int type;
    private double min_withdraw;
    private int min_completed_campaigns;
    /**
     * These defaults apply only until the constructor runs, because it replaces all three lists
     * with the caller's lists, which may be null.
     */
    private List<Double> available_options = new ArrayList<>();
    private List<String> included_countries = new ArrayList<>();
    private List<String> excluded_countries = new ArrayList<>();

    public WithdrawMethod(String name,
                          String image_url,
                          double payment,
                          int id,
                          int type,
                          double min_withdraw,
                          int min_completed_campaigns,
                          List<Double> available_options,
                          List<String> included_countries,
                          List<String> excluded_countries) {

        super(name, image_url ,payment);

        this.id = id;
        this.type = type;
        this.min_withdraw = min_withdraw;
        this.min_completed_campaigns = min_completed_campaigns;
        this.available_options = available_options;
        this.included_countries = included_countries;
        this.excluded_countries = excluded_countries;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public double getMinWithdraw() {
        return min_withdraw;
    }

    public int getMinCompletedCampaigns() {
        return min_completed_campaigns;
    }

    public List<Double> getAvailableOptions() {
        return available_options;
    }

    /**
     * Always returns a new list, so callers can change it without touching the stored options.
     */
    public List<String> getAvailableOptionsAsStringList() {
        List<String> resultList = new ArrayList<>();

        // Returns the empty result when there are no options, without reading the user's money.
        if (available_options == null || available_options.isEmpty()) {
            return resultList;
        }

        // Keeps an option when the user's money is at least that amount, so an equal amount
        // passes. For options 5.0, 10.0 and 25.0 and a balance of 12, the result is "5.0$" and
        // "10.0$", because a double always prints with a decimal point.
        for (double option : available_options) {
            if (com.belmetor.money.make.cash.entity.User.getInstance().getMoney() >= option) {
                resultList.add(option + "$");
            }
        }

        return resultList;
    }

    public List<String> getIncludedCountries() {
        return included_countries;
    }

    public List<String> getExcludedCountries() {
        return excluded_countries;
    }

    @Override
    public String toString() {
        return "Withdraw Method{"
                + super.toString()
                + "id=" + id + ", "
                + "type=" + type + ", "
                + "min_withdraw=" + min_withdraw + ", "
                + "min_completed_campaigns=" + min_completed_campaigns + ", "
                + "available_options=" + available_options.toString() + ", "
                + "included_countries=" + included_countries.toString() + ", "
                + "excluded_countries=" + excluded_countries.toString()
                + "}";
    }
}
