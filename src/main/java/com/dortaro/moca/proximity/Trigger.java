/*
 * A trigger has a caption and a source, can be evaluated for a given time, and holds a
 * TriggerListener to report firing.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.trigger.TriggerSource;

import java.util.Date;

public interface Trigger {

    public void setTriggerListener(TriggerListener listener);

    public TriggerListener getTriggerListener();

    public String getCaption();

    public boolean evaluateWithTime(Date t);

    public TriggerSource getSource();

}
