/*
 * Holds one user action: its id, type, status and creation time, plus the name, image and payment
 * kept by BaseDomain. The static helpers derive a display name and an image reference from an
 * action type and a JSON campaign-details string. They are the way to work out the name and
 * image_url before calling the constructor. getStatus hands the status back with underscores
 * turned into spaces.
 */
package com.belmetor.money.make.cash.domain;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class Action extends BaseDomain {

    private int id;
    private String type;
    private String status;
    private String created_at;

    public Action(int id, String name, String image_url, String type, String status, double payment, String created_at) {

        super(name, image_url ,payment);

        this.id = id;
        this.type = type;
        this.status = status;
        this.created_at = created_at;
    }

    /**
     * An empty or null type gives "-". "Campaign" and "App_Usage" take the "name" field from the
     * JSON, which for these two types must be an object, and fall back to "-" when that field is
     * absent or JSON null. Every other type uses the type itself with underscores replaced by
     * spaces.
     */
    public static String extractName(String actionType, String campaignDetailsJson) {
        String name;

        if (actionType == null || actionType.isEmpty()) {
            return "-";
        }

        switch (actionType) {

            case "Campaign":
            case "App_Usage":
                JsonObject campaignDetails = new Gson().fromJson(campaignDetailsJson, JsonElement.class).getAsJsonObject();

                String suffixName = "";
                name = "-";

                if (StringUtils.equals(actionType, "App_Usage")) {
                    // The localized suffix is read through the application context, so
                    // ApplicationState must already hold that context.
                    suffixName = " - " + ApplicationState.getAppContext().getString(R.string.action_app_usage_suffix_name_text);
                }

                if (campaignDetails.has("name") && !campaignDetails.get("name").isJsonNull()) {
                    name = campaignDetails.get("name").getAsString() + suffixName;
                }

                break;

            default:
                // example: "Weekly_Lottery_Winner" => "Weekly Lottery Winner"
                name = StringUtils.replaceChars(actionType, '_', ' ');
                break;
        }

        return name;
    }

    /**
     * An empty or null type gives "". The campaign types take "image_url" from the JSON, or "" if
     * it is missing. The four social types become a lowercase file name, so "Store_Rate_Us" gives
     * "store_rate_us.png". Every other type gives the guest drawable's resource id written as a
     * decimal string, which callers must tell apart from a file name.
     */
    public static String extractImageUrl(String actionType, String campaignDetailsJson) {
        String imageUrl;

        if (actionType == null || actionType.isEmpty()) {
            return "";
        }

        switch (actionType) {
            case "Campaign":
            case "App_Usage":
                JsonObject campaignDetails = new Gson().fromJson(campaignDetailsJson, JsonElement.class).getAsJsonObject();

                imageUrl = "";

                if (campaignDetails.has("image_url") && !campaignDetails.get("image_url").isJsonNull()) {
                    imageUrl = campaignDetails.get("image_url").getAsString();
                }

                break;

            case "Like_Us_Facebook":
            case "Store_Rate_Us":
            case "Referral":
            case "Plus_One_Android":
                imageUrl = StringUtils.lowerCase(actionType) + ".png";
                break;

            case "Weekly_Lottery_Winner":
                imageUrl = String.valueOf(R.drawable.guest);
                break;

            case "Support_Credit":
                imageUrl = String.valueOf(R.drawable.guest);
                break;

            default:
                imageUrl = String.valueOf(R.drawable.guest);
                break;

        }

        return imageUrl;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        // "Contact_Us" comes back as "Contact Us".
        return StringUtils.replaceChars(status, '_', ' ');
    }

    public String getCreatedAt() {
        return created_at;
    }

    @Override
    public String toString() {
        return "Action{"
                + super.toString()
                + "id=" + id + "', "
                + "type='" + type + "', "
                + "status='" + status + "', "
                + "created_at='" + created_at + "'"
                + "}";
    }
}
