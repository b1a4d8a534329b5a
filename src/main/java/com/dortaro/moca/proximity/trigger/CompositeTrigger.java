/*
 * Combines several triggers with logical AND, so it fires only when every child fires for the same
 * time. Children are parsed recursively from the JSON list through TriggerFactory, or appended
 * with addTrigger.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositeTrigger extends BaseTrigger
{
	List<Trigger> _triggers = new LinkedList<>();
	
	protected CompositeTrigger(){}
	
	/**
	 * A missing or empty list throws, and any child that fails to parse aborts the whole composite
	 * with that child's JSONException.
	 */
	protected CompositeTrigger(JSONObject json, Resolver resolver) throws JSONException {
        JSONArray arr = json.getJSONArray(MOCA_TRIGGER_COMPOSITE_LIST_KEY);
        if(arr == null || arr.length() == 0){
            throw new JSONException("Missing trigger array");
        }
        for(int i = 0; i < arr.length(); i++){
            Trigger trigger = TriggerFactory.triggerFromJson(arr.getJSONObject(i), resolver);
            _triggers.add(trigger);
        }
	}

	public void addTrigger(Trigger trigger){
		_triggers.add(trigger);
	}

	@Override
	public String getCaption() {
		return "composite trigger";
	}
	
	/**
	 * Stops at the first child that returns false, so later children are not evaluated at all.
	 * With no children, which is possible only through the no-argument constructor, it returns
	 * true.
	 */
	@Override
	public boolean evaluateWithTime(Date date) {
            for(Trigger t : _triggers){
                if(!t.evaluateWithTime(date)){
                    return false;
                }
            }
			return true;
	}
}
