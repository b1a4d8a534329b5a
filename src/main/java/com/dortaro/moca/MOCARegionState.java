package com.dortaro.moca;

/**
 * State of the geo-fence region.
 */
public enum MOCARegionState {
    /**
     * Current geo-fence state not recognized.
     */
    Unknown,

    /**
     * Inside the geo-fence region.
     */
    Inside,

    /**
     * Outside the geo-fence region.
     */
    Outside
}
