package com.dortaro.moca.proximity.handler;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CardProvider;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;

import java.util.Date;

/**
 * Class that gets actions that are to be triggered when rules match, and
 * shows actions using pre-defined behavior
 */
public class ActionCentral implements ActionHandler {
  /**
   * When set, this listener replaces the default handler for every action type handled below.
   */
  private MOCAProximityService.ActionListener _customListener;
  private MOCAProximityService.ActionFilter _customFilter;
  private ActionHandler _defaultHandler;
  private EventTracker _eventTracker;
  private ProfileTracker _profileTracker;

  /**
   * Create this class with default handler, that performs appropriate
   * action like open browser, show UI, play media file or sound.
   *
   * @param context MOCA context
   */
  public ActionCentral(MOCA.LibContext context) {
    _defaultHandler = new DefaultActionHandler(context);
    _eventTracker = context.getTracker();
    _profileTracker = context.getProfileTracker();
  }

  /**
   *
   * Set a custom listener. The listener will be notified on actions
   *
   * @param listener the custom listener
   */
  public void setCustomListener(MOCAProximityService.ActionListener listener) {
    _customListener = listener;
  }

  /**
   *
   * Get currently set custom listener
   *
   * @return the custom listener, or null if none is set
   */
  public MOCAProximityService.ActionListener getCustomListener() {
    return _customListener;
  }

  /**
   * Check if we can fire the action now
   *
   * @param s            The situation when action is about to be fired
   * @param action       Action that is about to be fired
   * @param constraints  Additional object passed with the action
   * @param now          the current time
   * @return true if the action may be fired
   */
  @Override
  public boolean checkActionFire(Situation s, Action action, Object constraints, Date now) {
    // first we will be calling the custom delegate
    if (_customFilter != null) {
      // The custom filter can only veto. When it allows, the default handler still decides,
      // including its minimum delay between actions.
      if (!_customFilter.canDisplayProximityActionNow()) {
        return false; // don't fire ever
      }
    }

    // now call the default action handler
    return _defaultHandler.checkActionFire(s, action, constraints, now);
  }

  /**
   * Set filter for all actions
   *
   * @param filter the action filter
   */
  public void setActionFilter(MOCAProximityService.ActionFilter filter) {
    _customFilter = filter;
  }

  public MOCAProximityService.ActionFilter getActionFilter() {
    return _customFilter;
  }

  /**
   * Callback for when action is fired
   *
   * @param s             The situation when action is about to be fired
   * @param action        Action that is about to be fired
   * @param constraints   Additional object passed with the action
   */
  @Override
  public void actionDidFired(Situation s, Action action, Object constraints) {
    _defaultHandler.actionDidFired(s, action, constraints);
    // When the action was triggered by a beacon,
    // we are counting that as "beacon action"
    Experience exp = action.getExperience();
    // Only actions whose experience trigger has a beacon source count as beacon actions. A null
    // experience, trigger or source skips tracking without error.
    if (exp == null)
      return;

    if (exp.getTrigger() == null) {
      return;
    }

    TriggerSource triggerSource = exp.getTrigger().getSource();
    if (triggerSource == null) {
      return;
    }

    // A null beacon is skipped even when hasBeacon reports true. Only the beacon id reaches the
    // profile tracker.
    if (triggerSource.hasBeacon()) {
      MOCABeacon beacon = triggerSource.getBeacon();
      if (beacon != null) {
        _profileTracker.trackBeaconAction(beacon.getId());
      }
    }
  }


  // Implement action method

  /**
   * type:msg
   * Displays a message to the user
   *
   * @param s The situation under which this action is being fired
   * @param action  The Action Object for this call
   * @param alert   The text for action
   */
  @Override
  public void didFiredShowLocalNotification(Situation s, Action action, String alert) {
    // Null content is neither tracked nor shown.
    if (alert == null)
        return;

    // Tracked before dispatch, so the action is counted whether the custom listener or the default
    // handler shows it.
    _eventTracker.trackAction(action, "show_message");

    // A custom listener replaces the default behaviour entirely. The default handler is not called
    // once a listener is set.
    if (_customListener != null) {
      _customListener.displayNotificationAlert(alert);
      return;
    }

    _defaultHandler.didFiredShowLocalNotification(s, action, alert);
  }

  /**
   * type:url
   * Open specified URL
   *
   * @param s      The situation under which this action is being fired
   * @param action The action Object for this call
   * @param urlString The urlstring
   */
  @Override
  public void didFiredOpenUrl(Situation s, Action action, String urlString) {
    if (urlString == null)
      return;

    // Unlike the message and HTML cases, the URL itself is recorded as the tracking detail.
    _eventTracker.trackAction(action, "open_url", urlString);

    if (_customListener != null) {
      _customListener.openUrl(urlString);
      return;
    }

    _defaultHandler.didFiredOpenUrl(s, action, urlString);
  }


  /**
   * type:html
   * show the specified html
   *
   * @param s      The situation under which this action is being fired
   * @param action The action Object for this call
   * @param htmlContent HTML content
   */
  @Override
  public void didFiredShowHtml(Situation s, Action action, String htmlContent) {
    if (htmlContent == null)
      return;

    _eventTracker.trackAction(action, "show_html");

    if (_customListener != null) {
      _customListener.showHtmlWithString(htmlContent);
      return;
    }

    _defaultHandler.didFiredShowHtml(s, action,htmlContent);
  }


  /**
   * type:video
   * Called when a video action is fired.
   *
   * @param s      The situation under which this action is being fired
   * @param action The action Object for this call
   * @param urlString the video to be played
   */
  @Override
  public void didFiredPlayVideo(Situation s, Action action, String urlString) {
    if (urlString == null)
      return;

    _eventTracker.trackAction(action, "play_video", urlString);

    if (_customListener != null) {
      _customListener.playVideoFromUrl(urlString);
      return;
    }

    _defaultHandler.didFiredPlayVideo(s, action, urlString);
  }


  /**
   * type:image
   * Called when an image action is fired, to display the image specified
   *
   * @param s         The situation under which this action is being fired
   * @param action    The action Object for this call
   * @param urlString the URL of the image to be displayed
   */
  @Override
  public void didFiredShowImage(Situation s, Action action, String urlString) {
    if (urlString == null)
      return;

    _eventTracker.trackAction(action, "show_image", urlString);

    if (_customListener != null) {
      _customListener.displayImageFromUrl(urlString);
      return;
    }

    _defaultHandler.didFiredShowImage(s, action, urlString);
  }


/**
   * type:tag
   * Called when a tag is to be added by action.
   *
   * @param s       The situation under which this action is being fired
   * @param action  The action Object for this call
   * @param tagName The name of tag to be added
   * @param value   Value associated with the tag
   */
  @Override
  public void didFiredAddTag(Situation s, Action action, String tagName, String value) {
    // Only a null tag name is rejected. A null value is passed on to the listener or the handler.
    if (tagName == null)
      return;

    _eventTracker.trackAction(action, "add_tag", tagName);

    if (_customListener != null) {
      _customListener.addTag(tagName, value);
      return;
    }

    _defaultHandler.didFiredAddTag(s, action, tagName, value);
  }

  /**
 * type:sound
  * call when a sound notification is to be played
  *
  * @param s         The situation under which this action is being fired
  * @param action    The action Object for this call
  * @param soundName name of the sound to be played
  */
  @Override
  public void didFiredPlaySound(Situation s, Action action, String soundName) {
    if (soundName == null)
      return;

    _eventTracker.trackAction(action, "play_sound", soundName);

    if (_customListener != null) {
      _customListener.playNotificationSound(soundName);
      return;
    }

    _defaultHandler.didFiredPlaySound(s, action, soundName);
  }

  /**
   * type:card
   * Called when a Pass type of notification is to be shown
   *
   * @param s         The situation under which this action is being fired
   * @param action    The action Object for this call
   * @param urlString the URL of the pass
   * @param provider  the card provider
   */
  @Override
  public void didFiredShowCard(Situation s, Action action, String urlString, CardProvider provider) {
    if (urlString == null)
      return;

    _eventTracker.trackAction(action, "show_card", urlString);

    // The listener receives only the URL. The card provider is passed only to the default handler.
    if (_customListener != null) {
      _customListener.displayPassFromUrl(urlString);
      return;
    }

    _defaultHandler.didFiredShowCard(s, action, urlString, provider);
  }


  /**
   * Called when custom action is fired
   *
   * @param s      The situation under which this action is being fired
   * @param action The Action Object for this call
   * @param customAttribute the custom attribute of the action
   */
  @Override
  public void didFiredCustomAction(Situation s, Action action, String customAttribute) {
    if (customAttribute == null)
      return;

    _eventTracker.trackAction(action, "custom", customAttribute);

    // With no custom listener, the default handler's custom action does nothing, so the action is
    // only tracked.
    if (_customListener != null) {
      _customListener.performCustomAction(customAttribute);
      return;
    }

    _defaultHandler.didFiredCustomAction(s, action, customAttribute);
  }

  /**
   * Handle the action opened from the push notification
   *
   * @param action the action extracted from the push notification object
   */
  public void handleActionFromPush(Action action)
  {
    if(action == null)
      return;

    // The default handler is passed directly, so this class's listener, filter and tracking are
    // not involved. PushClicked also exempts the action from the default handler's delay.
    action.fire(Situation.PushClicked, _defaultHandler);
  }

}
