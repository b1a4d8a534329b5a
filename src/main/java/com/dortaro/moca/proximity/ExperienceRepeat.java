/*
 * Enumerates how soon an experience may repeat, each constant carrying the string label it is
 * looked up by; fromString maps a label, in any letter case, back to its constant and falls back
 * to Never for null or unknown input.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.utils.MLog;

public enum ExperienceRepeat {

    Never("Never"),            
    Immediately("Immediately"),
    
    After1Minute("After1Min"),
    After3Minutes("After3Min"),
    After5Minutes("After5Min"),
    After15Minutes("After15Min"),
    After30Minutes("After30Min"),
    

    After1Hour("After1Hour"),
    After2Hours("After2Hours"),
    After4Hours("After4Hours"),
    After8Hours("After8Hours"),
    After12Hours("After12Hours"),
    After24Hours("After24Hours"),

    /**
     * Several labels differ from the constant names, e.g. After1Day is matched by "NextDay", so
     * passing "After1Day" to fromString yields Never.
     */
    After1Day("NextDay"),
    After2Days("After2Days"),
    After3Days("After3Days"),
    After5Days("After5Days"),
    After1Week("NextWeek"),
    After2Weeks("After2Weeks"),
    After1Month("NextMonth"),
    After2Months("After2Months");

    private String _label;

    public String getLabel() {
        return _label;
    }

    private ExperienceRepeat(String label) {
        _label = label;
    }
    
    /**
     * Convert String value into repeat enum.
     * @param str string value to convert.
     * @return corresponding recurrence value or Never if unknown string value is provided.
     */
    public static ExperienceRepeat fromString(String str) {
        // A null string skips the loop and gets the same error log and Never result as an
        // unmatched label.
        if (str != null) {
            for (ExperienceRepeat r : ExperienceRepeat.values()) {
                if (str.equalsIgnoreCase(r.getLabel())) {
                    return r;
                }
            }
        }
        MLog.e("Unsupported experience repeat value " + str + "Use never as default");
        return Never;
    }

}
