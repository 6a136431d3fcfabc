/*
 * Stand-in for the Branch SDK's BranchEvent: keeps the event's name, custom data and standard
 * fields; logEvent logs the whole event under the tag "Branch" as "logEvent " + toString(), which
 * names only what was set, e.g. "BranchEvent name=purchase custom={a=b} transaction_id=t1
 * currency=USD revenue=4.99".
 */
package io.branch.referral.util;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchEvent {
    private final String name;
    private final Map<String, String> custom = new LinkedHashMap<>();
    private String alias;
    private String transactionId;
    private CurrencyType currency;
    private String coupon;
    private String affiliation;
    private String description;
    private String searchQuery;
    private AdType adType;
    private Double revenue;
    private Double shipping;
    private Double tax;

    public BranchEvent(String name) {
        this.name = name;
    }

    public void addCustomDataProperty(String key, String value) {
        custom.put(key, value);
    }

    public void setCustomerEventAlias(String alias) {
        this.alias = alias;
    }

    public void setTransactionID(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setCurrency(CurrencyType currency) {
        this.currency = currency;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setShipping(double shipping) {
        this.shipping = shipping;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void logEvent(Context context) {
        Log.i("Branch", "logEvent " + this);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("BranchEvent name=").append(name);
        if (!custom.isEmpty()) {
            b.append(" custom=").append(custom);
        }
        Object[] fields = {"customer_event_alias", alias, "transaction_id", transactionId,
                "currency", currency, "coupon", coupon, "affiliation", affiliation,
                "description", description, "search_query", searchQuery, "ad_type", adType,
                "revenue", revenue, "shipping", shipping, "tax", tax};
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                b.append(' ').append(fields[i]).append('=').append(fields[i + 1]);
            }
        }
        return b.toString();
    }
}
