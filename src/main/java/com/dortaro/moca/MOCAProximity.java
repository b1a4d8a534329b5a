package com.dortaro.moca;

/**
 * Proximity relation
 */
public enum MOCAProximity {
    /**
     *  Proximity data not available.
     */
    Unknown,

    /**
     * Proximity at the range close to the iBeacon.
     */
    Immediate,

    /**
     * Proximity at close range to the iBeacon.
     */
    Near,

    /**
     * Proximity at the range approaching the limits of the iBeacon system.
     */
    Far;

    /**
     * Matching ignores case. The misspelling "inmediate" is also accepted as Immediate. Null or
     * any other text gives Unknown.
     */
    public static MOCAProximity fromString(String proximityStr) {
        if(proximityStr != null) {
            String ps = proximityStr.toLowerCase();
            if(ps.equals("inmediate") || ps.equals("immediate")) {
                return Immediate;
            } else if(ps.equals("near")) {
                return Near;
            } else if(ps.equals("far")) {
                return Far;
            }
        }
        return Unknown;
    }
}
