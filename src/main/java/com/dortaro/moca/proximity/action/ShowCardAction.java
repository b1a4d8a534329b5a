/*
 * Action that, once the handler allows it, passes its localized content as a card URL to the
 * handler, together with the card provider. The provider is parsed and validated in each
 * constructor.
 */
package com.dortaro.moca.proximity.action;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowCardAction extends ContentAction {

    /**
     * Fixed at construction and never null, since both constructors throw on any unrecognized
     * provider.
     */
    private final CardProvider _provider;

    protected ShowCardAction(Experience experience, Map<String, String> content) {
        super(experience, content);

        // Map form: provider names are matched ignoring case, so "Google-Wallet" is accepted;
        // anything else, including a missing key, throws IllegalArgumentException.
        final String provider = content.get(MOCA_ACTION_CARD_PROVIDER_KEY);
        if ("google-wallet".equalsIgnoreCase(provider)) {
            _provider = CardProvider.GoogleWallet;
        } else if ("apple-passbook".equalsIgnoreCase(provider)) {
            _provider = CardProvider.ApplePassbook;
        } else {
            throw new IllegalArgumentException("Invalid card provider " + provider);
        }
    }

    public ShowCardAction(JSONObject json) throws JSONException {
        super(json);

        // JSON form: getString throws JSONException when the key is absent, and an unrecognized
        // name throws JSONException below.
        final String providerStr = json.getString(MOCA_ACTION_CARD_PROVIDER_KEY);
        if (providerStr == null) {
            throw new JSONException("Expected card provider key");
        }

        if ("apple-passbook".equalsIgnoreCase(providerStr)) {
            _provider = CardProvider.ApplePassbook;
        } else if ("google-wallet".equalsIgnoreCase(providerStr)) {
            _provider = CardProvider.GoogleWallet;
        } else {
            throw new JSONException("Unsupported Card Provider " + providerStr);
        }
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        if (super.fire(s, listener)) {
            String urlString = getUrl();
            // getUrl returns the raw text when it is not a valid URL, so the warning appears only
            // when content is missing.
            if (urlString != null) {
                listener.didFiredShowCard(s, this, urlString, _provider);
            } else {
                Log.w("Action", "Fired show card with invalid URL");
            }

            return true;
        }

        return false;
    }

    /**
     * toLowerCase uses the default locale here; the provider names are plain ASCII, for example
     * GoogleWallet becomes "show googlewallet card".
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String getCaption() {
        return "show " + _provider.name().toLowerCase() + " card";
    }
}
