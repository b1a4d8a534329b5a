package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action linking a list of actions.
 */
public class CompositeAction extends BaseAction {

    /**
     * Keeps the order of the JSON list.
     */
    private List<Action> _actions = new LinkedList<Action>();

    /**
     * Create composite action and assign an experience to it.
     *
     * @param exp experience of this action
     */
    protected CompositeAction(Experience exp) {
        super(exp);
    }

    public CompositeAction(JSONObject json) throws JSONException {
        // non empty actions array is expected.
        JSONArray arr = json.getJSONArray(MOCA_COMPOSITE_ACTION_LIST_KEY);
        if (arr == null || arr.length() == 0) {
            throw new JSONException("Missing action array");
        }

        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // Children are built recursively through the factory, so nested composites work; any
            // bad child aborts the whole composite.
            final Action action = ActionFactory.actionFromJson(obj);
            _actions.add(action);
        }
    }

    @Override
    public String getCaption() {
        return "composite action";
    }

    @Override
    public Object getContent() {
        // Composite has no content of its own, so the base fire passes null to the handler.
        return null;
    }

    /**
     * The handler checks the composite as one action; its child actions then fire through the
     * same handler without a check of their own, so the gap between actions does not refuse them.
     */
    @Override
    public boolean fire(Situation s, final ActionHandler listener) {
        if (!super.fire(s, listener)) {
            return false;
        }
        final ActionHandler checked = (ActionHandler) Proxy.newProxyInstance(
                ActionHandler.class.getClassLoader(), new Class<?>[]{ActionHandler.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("checkActionFire")) {
                            return true;
                        }
                        return method.getName().equals("actionDidFired") ? null : method.invoke(listener, args);
                    }
                });
        for (Action action : _actions) {
            action.fire(s, checked);
        }
        return true;
    }

    /**
     * The child actions belong to the composite's experience.
     */
    @Override
    public void assignExperience(Experience e) {
        super.assignExperience(e);
        for (Action action : _actions) {
            action.assignExperience(e);
        }
    }

    /**
     * Add action to array of linked actions.
     *
     * @param action action to be added.
     */
    public void addAction(Action action) {
        _actions.add(action);
    }

    public int size() {
        return _actions.size();
    }
}
