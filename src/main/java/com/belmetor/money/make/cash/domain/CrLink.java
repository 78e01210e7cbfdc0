/*
 * Holds a single URL that Gson fills from the JSON "url" field.
 */
package com.belmetor.money.make.cash.domain;

/**
 * One high-CR link. Gson maps it by field name.
 */
public class CrLink {

    private String url;

    public String getUrl() {
        return url;
    }
}
