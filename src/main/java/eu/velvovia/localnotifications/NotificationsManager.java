/*
 * Schedules and shows local notifications for a Unity game on Android. SendNotification packs an
 * id, title, text and large-icon asset path into a broadcast intent aimed at this same class, then
 * sets an alarm for it. When the alarm fires, onReceive unpacks those extras and
 * SendNotificationInternal builds and posts the notification under that id. CancelNotification
 * drops a pending alarm by rebuilding a matching PendingIntent, and ClearAllNotifications removes
 * ones already posted. A static foreground flag, set through SetApplicationStatus, is shared by
 * every instance in the process and stops posting while it is true.
 */
package eu.velvovia.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class NotificationsManager extends BroadcastReceiver {
    private static final String TAG_FOR_DEBUG = "Velvovia";
   
	private static final String TAG_LARGE_ICON_PATH = "largeIconAssetsPath";
	private static final String TAG_UNIQUE_ID = "UNIQUE_ID";
    private static final String TAG_SOUND = "sound";
    private static final String TAG_VIBRATE = "vibrate";
    private static final String TAG_TITLE = "TITLE";
    private static final String TAG_CONTENT = "CONTENT";

    /**
     * Static, so a value set on the instance the game holds is also seen by the instance the
     * system creates to deliver the broadcast, as long as both run in the same process.
     */
    private static boolean IsInForeground = false;

    /**
     * The same id is used to create the channel and in setChannelId, so the two must stay equal or
     * notifications on API 26+ have no channel to post to.
     */
    private static final String TAG_CHANNEL_ID = "almighty_notifications";
    
   
    public NotificationsManager() {
		CreateChannel();
	}
    
    /**
     * On API 26 and above this registers the channel that posted notifications use; on older
     * versions it does nothing. Failures are only logged, never thrown to the caller.
     */
    private void CreateChannel() {
    	try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            NotificationManager mNotificationManager =  (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

                String name = "Almighty";
                String description = "This channel giving you the ability to receive basic notifications from the game.";

                NotificationChannel channel = new NotificationChannel(TAG_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.setShowBadge(true);
                channel.enableVibration(true);
                // Android reads this as alternating off and on durations in milliseconds: wait
                // 100, vibrate 200, wait 100, vibrate 200, wait 100, vibrate 100.
                channel.setVibrationPattern(new long[]{ 100, 200, 100, 200, 100, 100 });

                if (mNotificationManager == null) {
                    throw new Exception("Notification manager is null");
                }

                mNotificationManager.createNotificationChannel(channel);
            }
        }
        catch(Exception ex) {
    		LogException(ex);
    	}
    }

    private void SendNotificationInternal(Context context, int id, String title, String message, String largeIconAssetsPath, NotificationManager notificationManager) {
    	// The check runs when the alarm fires, not when it is scheduled, so an alarm set earlier
    	// is still dropped if the app is in the foreground at delivery time.
    	if (IsInForeground) {
    		Log("Skipping sending local notification the application is in foreground");
    		return;
		}
    	
    	try {
	        // The launch intent of this package makes a tap on the notification open the app, and
	        // setAutoCancel below removes the notification after that tap.
	        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	        stackBuilder.addNextIntent(resultIntent);
	        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        Resources res = context.getResources();
	
	        long when = System.currentTimeMillis();
	
	        int smallIcon = R.drawable.ic_stat_notification_small;
	        // getBitmapFromAsset returns null when the asset can't be opened; that null goes to
	        // setLargeIcon, and the notification is shown without a large icon.
	        Bitmap largeIcon = getBitmapFromAsset(context, largeIconAssetsPath);

	        Log(context.getPackageName() + " unity context package name");
	        Log("Message : " + message);
	        Log(smallIcon + " identifier of small icon");
	        Log(res.getResourceEntryName(smallIcon) + " resource entry name of small icon");
	
	        Notification.Builder builder = new Notification.Builder(context)
	                .setContentIntent(resultPendingIntent)
	                .setContentText(message)
	                .setWhen(when)
	                .setSmallIcon(smallIcon)
	                .setLargeIcon(largeIcon)
	                .setLights(Color.CYAN, 750, 3000)
	                .setAutoCancel(true);
	
	        // The title is optional; a null or empty title leaves the notification with only its
	        // text.
	        if (title != null && !title.isEmpty())
	        {
	            builder.setContentTitle(title);
	        }
	        
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(TAG_CHANNEL_ID);
            }
		        
	        Notification notification = builder.build();
	        
	        // Posting with an id that is already shown replaces that notification instead of
	        // adding a second one.
	        notificationManager.notify(id, notification);
    	}
    	catch (Exception ex) {
    		LogException(ex);
    	}
    }

    /**
     * Title and message must be non-null, because toString is called on them; a null throws, the
     * exception is logged, and no alarm is set.
     */
    public void SendNotification(int id, String title, String message, long secondsToNotification, String largeIcon) {
    	try {
	    	Activity unityActivity = UnityPlayer.currentActivity;
	        Intent alarmIntent;
	        PendingIntent pendingIntent;
	        AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService( Context.ALARM_SERVICE );
	        
		    alarmIntent = new Intent(unityActivity, NotificationsManager.class);
		    alarmIntent.putExtra(TAG_UNIQUE_ID, id);         
		    alarmIntent.putExtra(TAG_TITLE, title.toString());
		    alarmIntent.putExtra(TAG_CONTENT, message.toString());
		    alarmIntent.putExtra(TAG_SOUND, true);
		    alarmIntent.putExtra(TAG_VIBRATE, true);
		    alarmIntent.putExtra(TAG_LARGE_ICON_PATH, largeIcon);
		    
		    // Converts the delay to an absolute wall-clock time in milliseconds; for example, 60
		    // seconds gives now plus 60000.
		    long notificationAt = System.currentTimeMillis() + secondsToNotification * 1000;
		    Log("SHEDULING NOTIFICATION TO THE USER + UNITQUE ID: " + id + " Seconds to notification: " + secondsToNotification + ", Message: " + alarmIntent.getStringExtra(TAG_CONTENT) + ", Title:" + title);
		    
		    // The request code is the notification id, so each id gets its own alarm slot, which
		    // CancelNotification matches. FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
		    pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    // On API 23 and above setExact asks for delivery at the given time; the plain set used
		    // below may be delayed by the system. RTC_WAKEUP wakes the device when the alarm
		    // fires.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    	alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationAt, pendingIntent);
		    }
		    else {
		    	alarmManager.set(AlarmManager.RTC_WAKEUP, notificationAt, pendingIntent);
		    }
    	}
    	catch(Exception ex) {
    		LogException(ex);
    	}
    }
    
    /**
     * Only removes an alarm that has not fired yet; a notification already shown stays. The
     * PendingIntent matches the scheduled one because it has the same target class and request
     * code, and extras are not compared when intents are matched.
     */
    public void CancelNotification(int id) {
    	try {
	    	Activity unityActivity = UnityPlayer.currentActivity;
	        AlarmManager alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
	        
	        Intent cancelIntent = new Intent(unityActivity, NotificationsManager.class);
	        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(unityActivity, id, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        alarmManager.cancel(cancelPendingIntent);
    	}
    	catch (Exception ex) {
    		LogException(ex);
    	}
    }
    
    /**
     * Removes this app's notifications that are already shown; alarms still pending are not
     * cancelled and will post later.
     */
    public void ClearAllNotifications() {
    	try {
	    	Activity activity = UnityPlayer.currentActivity;
	    	NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);	    	
	    	
	    	notificationManager.cancelAll();
    	}
    	catch(Exception ex) {
    		LogException(ex);
    	}
    }
    
    /**
     * strName is a path inside the app's assets folder. The method returns null when opening
     * fails, and the error is logged.
     */
    public Bitmap getBitmapFromAsset(Context context, String strName)
    {
       AssetManager assetManager = context.getAssets();
       InputStream istr;
       Bitmap bitmap = null;
       try{
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
       }
       catch (IOException e){
           LogException(e);
       }
       return bitmap;
    }
    
    private void Log(String message) {
    	Log.d(TAG_FOR_DEBUG, message);
    }
    
    private void LogException(Exception ex) {
    	Log.e(TAG_FOR_DEBUG, ex.toString());
    }
    
 	/**
 	 * The system calls this when an alarm set by SendNotification fires. A missing id extra
 	 * defaults to 0.
 	 */
 	@Override
    public void onReceive(Context context, Intent intent) {    
	 	if(context == null) {
	 		Log("Context somehow is null");
	 	}
	 	
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Log("Called onReceive function");
        try {
	        int id = intent.getIntExtra(TAG_UNIQUE_ID, 0);
	        String title = intent.getStringExtra(TAG_TITLE);
	        String message = intent.getStringExtra(TAG_CONTENT);
	        String largeIcon = intent.getStringExtra(TAG_LARGE_ICON_PATH);
	        
	       	Log("SENDING NOTIFICATION TO THE USER");
	       	Log("Message: " + message);
	       	Log("Title: " + title);
	       	Log("Unique Id: " + id);
	       	
	        SendNotificationInternal(context, id, title, message, largeIcon, notificationManager);
        } catch(Exception ex) {
        	LogException(ex);
        }

    }

	/**
	 * True stops every later posting, including alarms already scheduled, until it is set back to
	 * false.
	 */
	public void SetApplicationStatus(boolean isInForeground) {
		IsInForeground = isInForeground;
	}
    
 }
