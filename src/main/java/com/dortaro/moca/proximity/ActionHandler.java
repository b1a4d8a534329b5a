package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.action.CardProvider;

import java.util.Date;

/**
 * Action Handler interface.
 *
 * When an action is going to fire, we first check
 * if it's cool to deliver it to the host app. This is the
 * first thing that happens.
 *
 * Then we deliver the correct information to the app
 * specific method which should be used instead of the
 * generic one
 *
 */
public interface ActionHandler	{
	/**
	 * The caller supplies currentDate, so the check runs against that time, not the clock read
	 * inside the handler.
	 */
	public boolean checkActionFire(Situation situation, Action action, Object actionContent, Date currentDate);

	/**
	 * This is the generic callback. The didFired methods below receive the content already
	 * narrowed to the value each action kind needs.
	 */
	public void actionDidFired(Situation situation, Action action, Object actionContent);

	public void didFiredShowLocalNotification(Situation situation, Action action, String message);

	public void didFiredOpenUrl(Situation situation, Action action, String url);

	public void didFiredShowHtml(Situation situation, Action action, String htmlContent);

	public void didFiredPlayVideo(Situation situation, Action action, String videoUrl);

	public void didFiredShowImage(Situation situation, Action action, String imageUrl);

	public void didFiredAddTag(Situation situation, Action action, String tag, String value);

	public void didFiredPlaySound(Situation situation, Action action, String sound);

	public void didFiredShowCard(Situation situation, Action action, String url, CardProvider cardProvider);

	public void didFiredCustomAction(Situation situation, Action action, String actionData);
}
