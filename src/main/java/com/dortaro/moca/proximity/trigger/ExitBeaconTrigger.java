/*
 * Fires when a beacon goes from any known proximity back to Unknown, by comparing the beacon's
 * previous and current proximity each time it is evaluated. It is built either from a beacon
 * directly or from JSON whose beacon id is looked up through a Resolver. Both constructors refuse
 * a missing beacon, and the caption and source both refer to it.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitBeaconTrigger extends BaseTrigger {

    private MOCABeacon _beacon;

    protected ExitBeaconTrigger(MOCABeacon beacon, MOCAProximity proximity) {
        if (beacon == null) {
            throw new IllegalArgumentException("beacon must not be null");
        }
        this._beacon = beacon;
    }

    protected ExitBeaconTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String id = json.getString(MOCA_TRIGGER_BEACON_ID_KEY);
        _beacon = resolver.getBeaconById(id);
        // An unresolvable id becomes a parse failure, so later calls never see a null beacon.
        if (_beacon == null) {
            throw new JSONException("Missing beacon");
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user leaves '%s' beacon", _beacon.getName());
    }

    @Override
    public boolean evaluateWithTime(Date ctime) {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();
        // This is the mirror of the enter check: known to Unknown gives true, and Unknown to
        // Unknown gives false.
        return (prevState != MOCAProximity.Unknown && curState == MOCAProximity.Unknown);
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_beacon);
    }
}
