package com.dortaro.moca;

/**
 * Defines a MOCA action item.
 *
 */
public interface MOCAAction {

	/**
	 * @return action id.
	 */
	public String getActionId();
	/**
	 * @return action caption.
	 */
	public String getCaption();
	/**
	 * @return action content.
	 */
	public Object getContent();
	/**
	 * @return background alert message if the action should generate an alert when
	 * the application is in the background.
	 */
	public String getBackgroundAlert();
	
}
