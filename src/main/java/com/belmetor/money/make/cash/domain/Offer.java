/*
 * Holds one offer. Name, image and payment go to BaseDomain, and this class adds the company,
 * description, conversion flow, restrictions, type, link, target and app ids, minimum and maximum
 * OS version, star rating, button text and campaign id. Apart from link, every field is set only
 * by the full constructor and is read through getters. The OS version bounds are kept as plain
 * strings, and no comparison happens here.
 */
package com.belmetor.money.make.cash.domain;

public class Offer extends BaseDomain {

    private String company;
    private String description;
    private String conversion_user_flow;
    private String restrictions;
    private String type;
    private String link;
    private int target_id;
    private String app_id;
    private String min_os_version;
    private String max_os_version;
    private double stars;
    private String btn_desc;
    private int campaign_id;

    /**
     * Leaves every field declared here at its Java default: null for strings and zero for numbers.
     */
    public Offer() {
    }

    /**
     * The parameter order differs from the field order. name, image_url and payment come first and
     * go to BaseDomain, while btn_desc comes before company, so arguments must be passed in this
     * order and not in declaration order.
     */
    public Offer(String name, String image_url, double payment, String btn_desc,
                 String company, String description, String conversion_user_flow,
                 String restrictions, String type, String link, int target_id, String app_id,
                 String min_os_version, String max_os_version, double stars,
                 int campaign_id) {

        super(name, image_url ,payment);
        this.btn_desc = btn_desc;
        this.company = company;
        this.description = description;
        this.conversion_user_flow = conversion_user_flow;
        this.restrictions = restrictions;
        this.type = type;
        this.link = link;
        this.target_id = target_id;
        this.app_id = app_id;
        this.min_os_version = min_os_version;
        this.max_os_version = max_os_version;
        this.stars = stars;
        this.campaign_id = campaign_id;
    }

    public int getCampaignId() {
        return campaign_id;
    }

    public String getCompany() {
        return company;
    }

    public String getDescription() {
        return description;
    }

    public String getConversionUserFlow() {
        return conversion_user_flow;
    }

    public String getRestrictions() {
        return restrictions;
    }

    public String getType() {
        return type;
    }

    /**
     * The only setter, so the link can be replaced after construction while everything else stays
     * as built.
     */
    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public int getTargetId() {
        return target_id;
    }

    public String getAppId() {
        return app_id;
    }

    public String getMinOsVersion() {
        return min_os_version;
    }

    public String getMaxOsVersion() {
        return max_os_version;
    }

    public double getStars() {
        return stars;
    }

    public String getBtnDesc() {
        return btn_desc;
    }

    /**
     * Starts with BaseDomain's own text and then lists every field of this class.
     */
    @Override
    public String toString() {
        return "Offer{"
                + super.toString()
                + "campaign_id=" + campaign_id + "', "
                + "company='" + company + "', "
                + "description='" + description + "', "
                + "conversion_user_flow='" + conversion_user_flow + "', "
                + "restrictions='" + restrictions + "', "
                + "type='" + type + "', "
                + "link='" + link + "', "
                + "target_id=" + target_id + ", "
                + "app_id='" + app_id + "', "
                + "min_os_version='" + min_os_version + "', "
                + "max_os_version='" + max_os_version + "', "
                + "stars=" + stars + "', "
                + "btn_desc='" + btn_desc + "'"
                + "}";
    }
}
