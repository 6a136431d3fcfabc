/* Stand-in for Play Core's ReviewInfo: a granted in-app review request. */
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
