/*
 * Stand-in for the Branch SDK's AdType: the kinds of ad an event can name.
 */
package io.branch.referral.util;

public enum AdType {
    BANNER, INTERSTITIAL, REWARDED_VIDEO, NATIVE
}
