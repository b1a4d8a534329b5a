package com.dortaro.moca.proximity.action;

/**
 * Supported Card Providers.
 */
public enum CardProvider {

    /**
     * Matched from "apple-passbook" and "google-wallet" by ShowCardAction.
     */
    ApplePassbook,
    GoogleWallet
}
