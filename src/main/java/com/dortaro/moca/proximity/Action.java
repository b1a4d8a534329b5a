/*
 * Defines an action bound to an Experience that fires for a Situation through an ActionHandler.
 */
package com.dortaro.moca.proximity;

public interface Action {
	public String getActionId();
	public String getCaption();

	public Experience getExperience();

	public Object getContent();
	public String getBackgroundAlert();

	public void assignExperience(Experience exp);
	public boolean fire(Situation situation, ActionHandler handler);
}
