/*
 * Carries out proximity actions with Android defaults. Messages become toasts or local pushes;
 * URLs, HTML, images and non-YouTube videos open in WebPageActivity; other URIs and YouTube links
 * go to external intents; sounds play through MediaPlayer; cards open in PassWallet or its store
 * page. checkActionFire throttles actions using the timestamp that actionDidFired records. Most
 * display handlers choose between showing UI and sending a local push with the action's background
 * alert. That choice depends on whether the app is active with a top activity, or whether the
 * action came from a clicked push.
 */
package com.dortaro.moca.proximity.handler;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CardProvider;
import com.dortaro.moca.ui.WebPageActivity;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Actions are fired when conditions matching proximity experiences happen.
 * This is the default Action handler.
 *
 *
 */
public class DefaultActionHandler  implements ActionHandler {
  private MOCA.LibContext _context;
  /**
   * Null until the first action fires, so checkActionFire allows everything until then.
   */
  private Long _lastActionTimestamp = null;
  /**
   * Minimum gap between fired actions: a last action at 10000 ms allows the next one from 15000 ms
   * onward.
   */
  private long _delayAfterActionMs = 5000L;
  /**
   * Holds only the most recent sound player; completion and timeout clear it only while it still
   * refers to their own player.
   */
  private MediaPlayer _player;

  public DefaultActionHandler(MOCA.LibContext context) {
    _context = context;
  }

  @Override
  public boolean checkActionFire(Situation situation, Action action, Object constraints, Date time) {

    if(!MOCA.initialized()) return false;

    // Clicked pushes skip the throttle. Example: last action at 10000 and time 14000 gives 4000,
    // which is below 5000, so the action is refused.
    if ((_lastActionTimestamp != null) && (situation != Situation.PushClicked)) {
      return (time.getTime() - _lastActionTimestamp) >= _delayAfterActionMs;
    }

    return true;
  }

  @Override
  public void actionDidFired(Situation s, Action action, Object constraints) {
    MLog.d("ACTION fired: " + action.getCaption() + ", situation: " + s + ", content: " + action.getContent());

    // Stored from the wall clock, so the time passed to checkActionFire must be on the same
    // millisecond clock for the difference to make sense.
    _lastActionTimestamp = System.currentTimeMillis();
  }


  protected boolean isApplicationInForeground() {
    // Both conditions are needed because the foreground paths use the top activity directly.
    return _context.getApplicationState() == ApplicationState.Active && _context.getTopLevelActivity() != null;
  }

  protected void showMessageBox(String actionId, String message) {
    // default title - application name
    final String title = SystemInfo.getAppName();

    showMessageBox(actionId, title, message);
  }

  protected void showMessageBox(String actionId, String title, final String message) {
    // Assumes a non-null top activity; the only caller reaches here after
    // isApplicationInForeground confirmed one.
    final Activity topActivity = _context.getTopLevelActivity();

    // use activity to run the toast
    topActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final Toast toast = Toast.makeText(topActivity, message, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  protected void showWebViewWithUrl(Context ctx, String actionId, String urlString) {
    final Intent i = new Intent(ctx, WebPageActivity.class);
    i.putExtra("com.dortaro.moca.ui.ACTION_URL", urlString);
    i.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
    // NEW_TASK is required because the context may be the application rather than an activity when
    // a clicked push opens the viewer in the background.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(i);
  }

  protected void showWebViewWithHtml(Context ctx, String actionId, String htmlContent) {
    final Intent i = new Intent(ctx, WebPageActivity.class);
    i.putExtra("com.dortaro.moca.ui.ACTION_EMBEDDED_HTML", htmlContent);
    i.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(i);
  }

  protected void sendLocalPush(String actionId, String alert, boolean autoDismiss) {
    _context.getPushManager().sendLocalPush(actionId, alert, autoDismiss, null, null);
  }

  protected void sendLocalPush(String actionId, String alert, boolean autoDismiss, String category) {
    _context.getPushManager().sendLocalPush(actionId, alert, autoDismiss, category, null);
  }

  protected void bringAppToFront() {
    final Application app = _context.getApplication();

    Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    if (launchIntent != null) {
      app.startActivity(launchIntent);//null pointer check in case package name was not found
    }
  }

  @Override
  public void didFiredShowLocalNotification(Situation s, Action action, String alert) {

    if (alert == null) {
      return;
    }

    // For a clicked push only the app is launched. Otherwise the message shows as a toast in the
    // foreground, or as a local push with category "msg" in the background.
    if (s == Situation.PushClicked) {
      bringAppToFront();
    } else {
      if (isApplicationInForeground()) {
        showMessageBox(action.getActionId(), alert);
      } else {
        sendLocalPush(action.getActionId(), alert, false, "msg");
      }
    }
  }

  private static Uri toUri(String url) {
    return Uri.parse(url);
  }

  @Override
  public void didFiredOpenUrl(final Situation s, final Action action, String urlString) {
    if (urlString == null) {
      return;
    }

    // Trimmed and lowercased only for the scheme check. Links are passed on in their original
    // form. The "http" prefix also covers "https".
    final String url = urlString.trim().toLowerCase();

    // check for HTTP
    if (url.startsWith("https") || url.startsWith("http")) {
      // Web links go to the in-app viewer, or to a background push when no UI can be shown.
      didFiredOpenUrlViewer(s, action, urlString);
      return;
    }

    // let another activity handle the URI
    try {
      // Other schemes, such as "tel:" or "geo:", are passed to whichever activity handles
      // ACTION_VIEW. A missing handler throws, and the exception is only logged.
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.trim()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      _context.getApplication().startActivity(intent);
    } catch (Exception e) {
      MLog.e("Invalid action URI: " + url, e);
    }
  }

  private void didFiredOpenUrlViewer(final Situation s, final Action action, String url) {
    if (url == null)
      return;

    if (canShowInForeground(s)) {
      showWebViewWithUrl(getParentContext(s), action.getActionId(), url);
    } else {
      // In the background the URL is not opened; the user gets the action's background alert as a
      // local push instead.
      sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
    }
  }

  @Override
  public void didFiredShowHtml(Situation s, Action action, String htmlContent) {
    if (htmlContent == null)
      return;

    if (canShowInForeground(s)) {
      showWebViewWithHtml(getParentContext(s), action.getActionId(), htmlContent);
    } else {
      sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
    }
  }

  @Override
  public void didFiredPlayVideo(final Situation s, final Action action, String url) {
    if (url == null)
      return;

    // in foreground
    if (canShowInForeground(s)) {

      //for youtube use direct url
      if(isYouTubeUri(url))
      {
        try{
          Context ctx = getParentContext(s);
          // YouTube links bypass the web view and are handed to whichever app handles ACTION_VIEW
          // for them.
          ctx.startActivity(new Intent(Intent.ACTION_VIEW, toUri(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception ex)
        {
          MLog.e("Invalid action URL: " + url, ex);
          return;
        }
      }
      else {
        // show video in the web view
        showWebViewWithUrl(getParentContext(s), action.getActionId(), url);
      }
    } else {
      sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
    }
  }

  private static boolean isYouTubeUri(final String link) {
    // Matches http or https links on youtu.be or youtube.com, optionally with a subdomain,
    // followed by an 11-character id of word characters or hyphens. The negative lookahead rejects
    // ids followed by a closing quote with '>' or by "</a>", as inside anchor markup.
    final String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
    // The pattern is compiled on each call. CASE_INSENSITIVE lets the uppercase [0-9A-Z-] class
    // match lowercase subdomains such as "www".
    Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

    Matcher matcher = compiledPattern.matcher(link);
    if (matcher.find()) {
      return true;
    } else {
      return false;
    }
  }

  private Context getParentContext(Situation s) {
    // Returns the application in the background, which is why every intent started from it carries
    // FLAG_ACTIVITY_NEW_TASK.
    return isApplicationInForeground() ? _context.getTopLevelActivity() : _context.getApplication();
  }

  private boolean canShowInForeground(Situation s) {
    // A clicked push allows UI even when the app is not active; the activity then starts from the
    // application context.
    return isApplicationInForeground() || s == Situation.PushClicked;
  }

  @Override
  public void didFiredShowImage(Situation s, final Action action, String url) {
    if (url == null)
      return;

    // in foreground
    if (canShowInForeground(s)) {
      showWebViewWithUrl(getParentContext(s), action.getActionId(), url);
    } else {
      sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
    }
  }

  @Override
  public void didFiredAddTag(Situation s, Action action, String tagName, String value) {
    // Writes the tag and its value straight into the running instance.
    Instance instance = _context.getInstance();
    instance.addTag(tagName, value);
  }

  @Override
  public void didFiredPlaySound(Situation s, Action action, String soundName) {
    // stop previous sound
    if (_player != null) {
      // Any previous sound is stopped and released first, even when the new sound name turns out
      // to be empty.
      _player.stop();
      _player.release();
      _player = null;
    }

    // default max number of seconds to play sound
    int maxSecondsToPlay = 3;

    if(soundName == null || soundName.length() == 0) {
      return;
    }

    try {
      // numeric sound name is a resource id of the app
      try{
        // A numeric name is taken as an app resource id. Any other name throws
        // NumberFormatException and is looked up as a Settings.System name, such as
        // "notification_sound".
        int soundId = Integer.parseInt(soundName);
        _player = MediaPlayer.create(_context.getApplication(), soundId);

        // app resources may play up to 30 s
        maxSecondsToPlay = 30;
      }
      catch(NumberFormatException ex)
      {
        // otherwise use it as a system setting name
        Uri soundUri = Settings.System.getUriFor(soundName);
        // MediaPlayer.create returns null when the source cannot be prepared, and a null player
        // skips playback below.
        _player = MediaPlayer.create(_context.getApplication(), soundUri);

        // system sounds may play up to 3 s
        maxSecondsToPlay = 3;
      }

      if (_player != null) {
        _player.setLooping(false);
        // On natural completion the player releases itself, and the field is cleared only if no
        // newer sound has replaced it.
        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            mp.stop();
            mp.release();
            if (_player == mp) {
              _player = null;
            }
          }
        });

        // The task stops its own player, not a newer one started meanwhile.
        final MediaPlayer player = _player;
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // If the sound already completed, stopping a released player throws
            // IllegalStateException, which the empty catch absorbs. For a system sound the cap is
            // 3 * 1000 = 3000 ms.
            try {
              player.stop();
              player.release();
              if (_player == player) {
                _player = null;
              }
            } catch (Exception ex) {
            }
          }
        }, maxSecondsToPlay * 1000);
        // Playback starts only after both stop paths are registered.
        _player.start();
      }

      return;
    } catch (NumberFormatException e) {
      MLog.e("Invalid sound resource id: " + soundName + " Expecting uri or resourceid (int).");
    }
  }

  @Override
  public void didFiredShowCard(final Situation s, final Action action, String url, CardProvider provider) {
    if (url == null)
      return;

    if (canShowInForeground(s)) {
      // Cards always launch from the application context, whatever getParentContext would return.
      launchPassWallet(_context.getApplication(), toUri(url), true);
    } else {
      sendLocalPush(action.getActionId(), action.getBackgroundAlert(), false, null);
    }
  }

  @Override
  public void didFiredCustomAction(Situation s, final Action action, String customAttribute) {
  }


  /**
   * Launch passwallet if installed, otherwise, go get it in store
   *
   * @param applicationContext the application context
   * @param passUrl the URL of the pass
   * @param goToMarket whether to open the store when passwallet is not installed
   */
  private static boolean launchPassWallet(Context applicationContext, Uri passUrl, boolean goToMarket) {
    boolean launchedPassWallet = false;
    if (null != applicationContext) {
      PackageManager packageManager = applicationContext.getPackageManager();
      if (null != packageManager) {
        String strPackageName = "com.attidomobile.passwallet";
        String strClassName = "com.attidomobile.passwallet.activity.TicketDetailActivity";
        Intent startIntent = new Intent();
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.setAction(Intent.ACTION_VIEW);

        // getLaunchIntentForPackage returns null when the package is not installed, and that null
        // serves as the install check.
        final Intent passWalletLaunchIntent = packageManager.getLaunchIntentForPackage(strPackageName);
        if (null != passWalletLaunchIntent) {
          startIntent.setClassName(strPackageName, strClassName);
          startIntent.addCategory(Intent.CATEGORY_BROWSABLE);
          // The explicit activity class and the pkpass MIME type route the pass URL into the
          // installed app.
          startIntent.setDataAndType(passUrl, "application/vnd.apple.pkpass");
          applicationContext.startActivity(startIntent);
          launchedPassWallet = true;
        } else {
          if (goToMarket) {
            String strReferrer = "";
            try {
              // The encoded pass URL is appended to the store link as its referrer parameter.
              String strEncodedURL = URLEncoder.encode(passUrl.toString(), "UTF-8");
              strReferrer = "&referrer=" + strEncodedURL;
            } catch (UnsupportedEncodingException e) {
              MLog.wtf("Wrong passbook url encoding", e);
              strReferrer = "";
            }

            ActivityNotFoundException anfe = null;
            try {
              // The market: scheme is tried first; if no store app handles it, the web store page
              // is opened instead.
              startIntent.setData(Uri.parse("market://details?id=" + strPackageName + strReferrer));
              applicationContext.startActivity(startIntent);
            } catch (ActivityNotFoundException e) {
              anfe = e;
            }

            if (null != anfe) {
              startIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + strPackageName + strReferrer));
              applicationContext.startActivity(startIntent);
            }
          }
        }
      }
    }
    // True only when the PassWallet app itself was started; store redirects leave it false.
    return launchedPassWallet;
  }

}
