/*
 * Static helpers for a Cast-enabled app: error and warning dialogs, long toasts, screen size and
 * version lookups, building a movie `MediaInfo` for casting, and saving or reading the last cast
 * position and URL in `SharedPreferences` under keys taken from `Constants`. The session checks
 * build on one another: `isLoadedMediaEqual` calls `isMediaLoaded`, which calls `isPaused` and
 * `isPlaying`, and both of those start with `isConnected`. So a null manager, or a missing or
 * disconnected session, gives false before any remote media client is reached.
 */
package com.torlavel.challenge.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.torlavel.challenge.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.MediaUtils;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONObject;

public class CastUtils {

	/**
	 * Hide constructor
	 */
	private CastUtils()
	{
		
	}
	/**
	 * Gets the screen display size.
	 */
	public static Point getDisplaySize(Context mContext)
	{		
		// Reads the width and height of the default display in pixels and returns them as x and y
		// of a new `Point`.
		final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return new Point(width, height);			
	}

	/**
	 * The single OK button cancels the dialog, so it closes the same way as a back press; the
	 * dialog is built and shown at once.
	 */
	public static final void showErrorDialog(Context ct, String message) {
		new AlertDialog.Builder(ct)
		.setTitle(R.string.error)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.create().show();
	}
	
	/**
	 * Resolves the resource id to text before building; an id with no string resource makes
	 * `getString` throw before any dialog appears.
	 */
	public static final void showErrorDialog(Context ct, int resId) {
		new AlertDialog.Builder(ct)
		.setTitle(R.string.error)
		.setMessage(ct.getString(resId))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.create().show();
	}

	/**
	 * Same as the resource-id error dialog but with the oops title and a warning icon.
	 */
	public static final void showOopsDialog(Context ct, int resId) {
		new AlertDialog.Builder(ct)
		.setTitle(R.string.oops)
		.setMessage(ct.getString(resId))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setIcon(R.drawable.ic_action_alerts_and_states_warning)
		.create().show();
	}

	public static void handleException(Context ctx, Exception e) {
		showOopsDialog(ctx, R.string.failed_to_perfrom_action);
	}

	/**
	 * Any exception from the package lookup is caught and ignored, so the result is null when the
	 * version cannot be read; callers must check for null.
	 */
	public static String getAppVersionName(Context ctx)
	{
		String versionName = null;
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {}
		
		return versionName;
	}
	
	/**
	 * Shown with `LENGTH_LONG`, the longer of the two standard toast durations.
	 */
	public static void showToast(Context ctx, String message)
	{
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context ctx, int resourceId)
	{
		Toast.makeText(ctx, ctx.getString(resourceId), Toast.LENGTH_LONG).show();
	}

	/**
	 * Puts title, subtitle, studio and description into movie metadata and adds the poster image
	 * first and the background image second, so the poster sits at index 0 of the image list. The
	 * content type always comes from `getMediaType`, and `playTime` is passed unchanged as the
	 * stream duration.
	 */
	public static MediaInfo buildMediaInfo(String title, String subTitle, String studio, String urlAddress, String imgUrl, String bgImageUrl, long playTime,
												JSONObject custom, String description, boolean isLive) {
		MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
		movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
		movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);
		movieMetadata.putString(MediaMetadata.KEY_COMPOSER, description); // the description is carried in the composer field
		movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
		movieMetadata.addImage(new WebImage(Uri.parse(bgImageUrl)));

		// The two builders differ only in stream type: `isLive` true gives `STREAM_TYPE_LIVE`,
		// false gives `STREAM_TYPE_BUFFERED`.
		return isLive ?
				new MediaInfo.Builder(urlAddress).setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType(getMediaType() ).setMetadata(movieMetadata).setCustomData(custom).setStreamDuration(playTime).build()
				: new MediaInfo.Builder(urlAddress).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(getMediaType() ).setMetadata(movieMetadata).setCustomData(custom).setStreamDuration(playTime).build()
				 ;
	}

	/**
	 * Both values go through one editor and one apply, so the position and the URL are saved as a
	 * pair.
	 */
	public static void updateChromecastPosition(SharedPreferences preferences, long elapsedTime, String currentUrl) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(Constants.getInstance().KEY_CHROMECAST_LAST_POSITION, elapsedTime);
		edit.putString(Constants.getInstance().KEY_CHROMECAST_LAST_URL, currentUrl);
		edit.apply();// written to disk asynchronously
	}

	/**
	 * Returns 0 when no position has been saved yet.
	 */
	public static long getChromecastLastPosition(SharedPreferences preferences) {
		return preferences.getLong(Constants.getInstance().KEY_CHROMECAST_LAST_POSITION, 0);
	}

	/**
	 * Returns an empty string, not null, when no URL has been saved yet.
	 */
	public static String getChromecastLastUrl(SharedPreferences preferences) {
		return preferences.getString(Constants.getInstance().KEY_CHROMECAST_LAST_URL, "");
	}

	public static String getMediaType() {
        return "video/mp4";
    }

	/**
	 * Lets the Cast `MediaUtils` pick an image from the media info for the given width; returns
	 * null when it finds no image URI.
	 */
	public static String getImageUrl(MediaInfo info, int width) {
		Uri uri = MediaUtils.getImageUri(info, width);
		if (uri != null) {
			return uri.toString();
		}
		return null;
	}

	public static boolean isConnected(SessionManager mSessionManager) {

		if (mSessionManager == null)
			return false;

		final CastSession castSession = mSessionManager.getCurrentCastSession();
		return (castSession != null) && castSession.isConnected();
	}

	/**
	 * Buffering passes both the paused and the playing checks, so a buffering stream counts as
	 * loaded through either branch.
	 */
	public static boolean isMediaLoaded(SessionManager mSessionManager) {

		return (isConnected(mSessionManager) && isPaused(mSessionManager)) ||
				isPlaying(mSessionManager);
	}

	public static boolean isLoadedMediaEqual(SessionManager mSessionManager, String deepLinkUrl) {
		return isMediaLoaded(mSessionManager) && mSessionManager.getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId().equalsIgnoreCase(deepLinkUrl);
	}

	/**
	 * Buffering counts as playing here as well as in `isPaused`, so both can be true at once.
	 */
	public static boolean isPlaying(SessionManager mSessionManager) {

		return isConnected(mSessionManager) &&
				(mSessionManager.getCurrentCastSession().getRemoteMediaClient().isPlaying()
						|| mSessionManager.getCurrentCastSession().getRemoteMediaClient().isBuffering());
	}

	public static boolean isPaused(SessionManager mSessionManager) {

		return isConnected(mSessionManager) &&
				(mSessionManager.getCurrentCastSession().getRemoteMediaClient().isPaused()
						|| mSessionManager.getCurrentCastSession().getRemoteMediaClient().isBuffering());
	}
}
