// Stand-in for the ad SDK's listener (com.fennevan.sdk): every callback a no-op to override.
package com.fennevan.sdk;

public class SdkAdListener {
    public void onInterstitialLoaded(String placement) {
    }

    public void onInterstitialLoadFailed(String placement, String errorMsg) {
    }

    public void onInterstitialClicked(String placement) {
    }

    public void onInterstitialShow(String placement) {
    }

    public void onInterstitialClosed(String placement) {
    }

    public void onSplashLoaded() {
    }

    public void onSplashLoadFailed(String errorMsg) {
    }

    public void onSplashTimeOver() {
    }

    public void onSplashClicked() {
    }

    public void onSplashShow() {
    }

    public void onSplashSkip() {
    }
}
