package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.util.Date;

/**
 * Base implementation of Action interface.
 */
public abstract class BaseAction implements Action, ActionConstants {

    /**
     * Null when the action was built from JSON until assignExperience is called.
     */
    private Experience _experience;

    /**
     * Create an action with pre-assigned experience.
     *
     * @param exp experience of which the action is part
     */
    protected BaseAction(Experience exp) {
        if (exp == null) throw new IllegalArgumentException("Experience cannot be null");

        _experience = exp;
    }

    /**
     * Create empty action.
     */
    protected BaseAction() {
    }

    @Override
    public String getActionId() {
        // The action id is the experience id, so actions sharing an experience share an id.
        return _experience != null ? _experience.getId() : null;
    }

    @Override
    public Experience getExperience() {
        return _experience;
    }

    @Override
    public String getBackgroundAlert() {
        return null;
    }

    @Override
    public boolean fire(Situation s, ActionHandler listener) {
        if (listener != null) {
            // The handler decides whether the action runs; the content is computed twice, once for
            // the check and once for the notice.
            final boolean canFire = listener.checkActionFire(s, this, getContent(), new Date());
            if (canFire) {
                listener.actionDidFired(s, this, getContent());
            }

            // True only when the handler let the action fire; subclasses then call their own
            // handler callback.
            return canFire;
        }

        return false;
    }

    @Override
    public void assignExperience(Experience e) {
        // we may overwrite existing experience
        _experience = e;
    }
}
