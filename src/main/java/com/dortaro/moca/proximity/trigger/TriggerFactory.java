/*
 * Turns one trigger JSON object into a Trigger by reading its type string and dispatching to the
 * matching class's JSON constructor. That constructor reads its ids and resolves them through the
 * Resolver. Composite triggers call back into this method for each child, so nesting is parsed
 * recursively. Unknown types and constructor failures surface as JSONException.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.helpers.Resolver;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerFactory
{
    /**
     * The type is read from this key, not from the one in TriggerConstants.
     */
    static final String MOCA_TRIGGER_TYPE_KEY = "@type";
    static final String MOCA_TRIGGER_TYPE_ENTER_PLACE = "EnterPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_PLACE = "ExitPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_ZONE = "EnterZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_ZONE = "ExitZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_BEACON = "EnterBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_BEACON = "ExitBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_BEACON_PROXIMITY = "BeaconProximityTrigger";
    static final String MOCA_TRIGGER_TYPE_CUSTOM = "CustomTrigger";
    static final String MOCA_TRIGGER_TYPE_COMPOSITE = "CompositeTrigger";

    public static Trigger triggerFromJson(JSONObject json, Resolver resolver) throws JSONException {
        assert(json != null);
        // A missing type key already throws here from getString.
        String type = json.getString(MOCA_TRIGGER_TYPE_KEY);
        if(type == null){
            throw new JSONException("Expected trigger type");
        }
        // Each test ignores case, so a type of enterplacetrigger still builds an
        // EnterPlaceTrigger.
        if(MOCA_TRIGGER_TYPE_ENTER_PLACE.equalsIgnoreCase(type)){
            return new EnterPlaceTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_EXIT_PLACE.equalsIgnoreCase(type)){
            return new ExitPlaceTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_ENTER_ZONE.equalsIgnoreCase(type)){
            return new EnterZoneTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_EXIT_ZONE.equalsIgnoreCase(type)){
            return new ExitZoneTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_ENTER_BEACON.equalsIgnoreCase(type)){
            // Without a proximity the trigger fires on coming into range at any proximity.
            return json.isNull(TriggerConstants.MOCA_TRIGGER_PROXIMITY_KEY) ?
                    new EnterBeaconTrigger(json, resolver) : new EnterBeaconRangeTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_EXIT_BEACON.equalsIgnoreCase(type)){
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case selects the any-proximity exit trigger.
            return json.isNull(TriggerConstants.MOCA_TRIGGER_PROXIMITY_KEY) ?
                    new ExitBeaconTrigger(json, resolver) : new ExitBeaconRangeTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_BEACON_PROXIMITY.equalsIgnoreCase(type)){
            // This type always builds the proximity-specific enter trigger, whether or not a
            // proximity is given.
            return new EnterBeaconRangeTrigger(json, resolver);
        }
        else if(MOCA_TRIGGER_TYPE_CUSTOM.equalsIgnoreCase(type)){
            return new CustomTrigger(json);
        }
        else if(MOCA_TRIGGER_TYPE_COMPOSITE.equalsIgnoreCase(type)){
            return new CompositeTrigger(json, resolver);
        }
        // Reached only when no known type matched.
        throw new JSONException("Unsupported trigger type " + type);
    }
}
