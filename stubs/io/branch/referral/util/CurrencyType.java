/*
 * Stand-in for the Branch SDK's CurrencyType: ISO 4217 codes (the common ones).
 */
package io.branch.referral.util;

public enum CurrencyType {
    USD, EUR, CNY, JPY, GBP, AUD, CAD, CHF, HKD, TWD, SGD, KRW, INR, IDR, MYR, PHP, THB, VND,
    RUB, TRY, BRL, MXN, ARS, CLP, COP, ZAR, SAR, AED, ILS, EGP, SEK, NOK, DKK, PLN, CZK, HUF, NZD
}
