/*
 * Two situations: Proximity and PushClicked.
 */
package com.dortaro.moca.proximity;

public enum Situation {
    Proximity,
    PushClicked
}
