/*
 * Carries every value a push notification needs, with separate collapsed and expanded forms of the
 * title, message and large icon. Most fields have both a getter and a setter. largeIconUnexpanded,
 * largeIconExpanded, image, actionText and timestamp have only setters in this class. Nothing here
 * checks or changes a value, so each field holds exactly what the filler set, or its default.
 */
package com.belmetor.money.make.cash.domain;

/**
 * One push message, filled by MyFcmListenerService from the FCM data and shown by NotificationUtils.
 * A notification is cancelable unless the message says otherwise.
 */
public class Push {

    /**
     * Starts at 0 when the message gives no id.
     */
    private int id;
    private String ticker;
    /**
     * Starts false, unlike cancelable; only setOnGoing(true) changes it.
     */
    private boolean onGoing;
    /**
     * The initializer runs on construction, so setCancelable(false) is the only way to change this
     * value.
     */
    private boolean cancelable = true;
    /**
     * The collapsed and expanded values are independent; nothing here copies one into the other
     * when only one is set.
     */
    private String messageUnexpanded;
    private String messageExpanded;
    private String dataTitleUnexpanded;
    private String dataTitleExpanded;
    private String contentInfo;
    private String summaryText;
    private String largeIconUnexpanded;
    private String largeIconExpanded;
    private String image;
    private String actionLink;
    private String actionText;
    /**
     * Held as one string; any splitting or parsing is left to the code that reads it.
     */
    private String actionExtras;
    /**
     * Kept as text; no parsing or time conversion happens in this class.
     */
    private String timestamp;
    /**
     * visibility and priority both start at 0 when the message sets neither.
     */
    private int visibility;
    private int priority;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public boolean isOnGoing() {
        return onGoing;
    }

    public void setOnGoing(boolean onGoing) {
        this.onGoing = onGoing;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getMessageUnexpanded() {
        return messageUnexpanded;
    }

    public void setMessageUnexpanded(String messageUnexpanded) {
        this.messageUnexpanded = messageUnexpanded;
    }

    public String getMessageExpanded() {
        return messageExpanded;
    }

    public void setMessageExpanded(String messageExpanded) {
        this.messageExpanded = messageExpanded;
    }

    public String getDataTitleUnexpanded() {
        return dataTitleUnexpanded;
    }

    public void setDataTitleUnexpanded(String dataTitleUnexpanded) {
        this.dataTitleUnexpanded = dataTitleUnexpanded;
    }

    public String getDataTitleExpanded() {
        return dataTitleExpanded;
    }

    public void setDataTitleExpanded(String dataTitleExpanded) {
        this.dataTitleExpanded = dataTitleExpanded;
    }

    public String getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(String contentInfo) {
        this.contentInfo = contentInfo;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setLargeIconUnexpanded(String largeIconUnexpanded) {
        this.largeIconUnexpanded = largeIconUnexpanded;
    }

    public void setLargeIconExpanded(String largeIconExpanded) {
        this.largeIconExpanded = largeIconExpanded;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getActionLink() {
        return actionLink;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getActionExtras() {
        return actionExtras;
    }

    public void setActionExtras(String actionExtras) {
        this.actionExtras = actionExtras;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
