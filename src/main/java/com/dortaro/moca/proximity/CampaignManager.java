/*
 * Selects the experiences that may currently fire and runs them on each cycle. The constructor
 * takes the campaign list and selects right away. execute re-selects when more than a minute has
 * passed since the last selection, then asks each selected experience to evaluate against one
 * shared timestamp with the registered ActionHandler. refresh forces a re-selection.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.utils.MLog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CampaignManager
{
    private static final int CAMPAIGN_UPDATE_INTERVAL_SEC = 60; // 1 min

    private ActionHandler _handler;

    private List<Experience> _activeExperiences;
    private Long _lastSelectDate;
    private Long _lastExecDate;

    private List<Campaign> _campaigns;

    /**
     * Fails fast on a null list because selectExperiences iterates it without a check; the list is
     * kept by reference, not copied.
     */
    protected CampaignManager(List<Campaign> campaigns)
    {

        if (campaigns == null)
        {
            throw new IllegalArgumentException("campagins must not be null");
        }

        _campaigns = campaigns;

        updateActiveExperiences();
        MLog.d("Active experiences: " + _activeExperiences.size());

    }

    public void setActionHandler(ActionHandler handler)
    {
        this._handler = handler;
    }

    /**
     * Execute campaign manager cycle
     * @return number of experiences fired in this cycle
     */
    public int execute()
    {
        // Without a handler, nothing is evaluated and the active set is not refreshed. The
        // returned count includes only experiences whose action actually fired.
        if (_handler == null)
        {
            return 0;
        }

        Date now = new Date();

        if (shouldUpdateActiveSet(now))
        {
            updateActiveExperiences();
        }


        int counter = 0;

        if (_activeExperiences != null)
        {
            for (Experience e: _activeExperiences)
            {
                if (e.isEnabled() && e.evaluateWithTime(now, _handler))
                {
                    ++counter;
                }
            }
        }

        _lastExecDate = now.getTime();

        return counter;
    }

    public void refresh()
    {
        updateActiveExperiences();
    }


    private boolean shouldUpdateActiveSet(Date now)
    {
        if (_lastSelectDate != null)
        {
            // Whole seconds by integer division. Example: 60,999 ms since the last selection gives
            // 60, which is not above 60, so there is no refresh; 61,000 ms gives 61 and triggers
            // one. A negative value, from a clock set backwards, also forces a refresh.
            long secondsBetween = (now.getTime() - _lastSelectDate) / 1000;
            if (secondsBetween < 0 || secondsBetween > CAMPAIGN_UPDATE_INTERVAL_SEC)
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }


    /**
     * Re-select active experiences
     */
    private void updateActiveExperiences()
    {
        // The selection time is stamped after selecting, so shouldUpdateActiveSet measures from
        // the end of the last selection.
        _activeExperiences = selectExperiences();
        _lastSelectDate = System.currentTimeMillis();
    }

    private List<Experience> selectExperiences()
    {

        List<Experience> result = new LinkedList<Experience>();

        Date now = new Date();

        for (Campaign c: _campaigns)
        {
            if (c.isActive(now) && c.acceptSegment())
            {
                for (Experience e: c.getExperiences())
                {
                    // Exactly-once experiences that already fired, even in an earlier run, are
                    // dropped here through the flag persisted in shared preferences.
                    if (e.isEnabled() && !e.exactlyOnceFired())
                    {
                        result.add(e);
                    }
                }
            }
        }


        return result;
    }
}
