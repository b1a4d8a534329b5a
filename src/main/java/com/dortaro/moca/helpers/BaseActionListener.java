/*
 * Supplies a base ActionListener whose action callbacks all ignore their arguments and return
 * false.
 */
package com.dortaro.moca.helpers;

import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCAProximityService;

/**
 * Subclasses can extend this and override only the actions they want to act on, leaving the others
 * at false.
 */
public class BaseActionListener implements MOCAProximityService.ActionListener {

	@Override
	public boolean displayNotificationAlert(MOCAAction action, String alertMessage) {
		return false;
	}

	@Override
	public boolean openUrl(MOCAAction action, String urlString) {
		return false;
	}

	@Override
	public boolean showHtmlWithString(MOCAAction action, String html) {
		return false;
	}

	@Override
	public boolean playVideoFromUrl(MOCAAction action, String urlString) {
		return false;
	}

	@Override
	public boolean displayImageFromUrl(MOCAAction action, String urlString) {
		return false;
	}

	@Override
	public boolean displayPassFromUrl(MOCAAction action, String urlString) {
		return false;
	}

	@Override
	public boolean addTag(MOCAAction action, String tagName, String value) {
		return false;
	}

	@Override
	public boolean playNotificationSound(MOCAAction action, String soundFilename) {
		return false;
	}

	@Override
	public boolean performCustomAction(MOCAAction action, String customAttribute) {
		return false;
	}

}
