package com.zaldeno.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldeno.movielist.MainActivity;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.VideoViewEx;
import com.zaldeno.stubs.YouTubeServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program in its host, Robolectric: the launcher's MainActivity, or with -Dstart.target
 * (a file or an address) the player for it as another app's VIEW intent would. The storage
 * permission is granted when asked, the YouTube replacement runs, and the screen's visible texts
 * are printed with their view ids and drawn to -Dstart.png. The host has no media engine: a file
 * plays as a video of -Dstart.duration ms. -Dstart.tap names views (by id, comma separated) to tap
 * in turn before the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Rule
	public YouTubeServerRule youtube = new YouTubeServerRule();

	/** Runs the main looper for ms, advancing a playing video's position as a media engine would. */
	private static void run(long ms, View video) throws InterruptedException {
		// With no media engine, each 50 ms step moves a playing VideoViewEx on by 50 ms; the
		// default 3000 ms is 60 steps.
		for (long t = 0; t < ms; t += 50) {
			if (video instanceof VideoViewEx && ((VideoViewEx) video).isPlaying())
				((VideoViewEx) video).seekTo(((VideoViewEx) video).getCurrentPosition() + 50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	@Test
	public void start() throws Exception {
		String target = System.getProperty("start.target", "");
		Intent intent;
		Class<? extends Activity> screen;
		if (target.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			screen = MainActivity.class;
		} else {
			// A target with ":" is read as a URI (an address or vnd.youtube:), so a path
			// containing a colon is too; other paths become absolute file: URIs.
			Uri uri = target.contains(":") ? Uri.parse(target) : Uri.fromFile(new File(target).getAbsoluteFile());
			intent = new Intent(Intent.ACTION_VIEW, uri);
			screen = MovieView.class;
			// The player asks for landscape, as a device turns it.
			RuntimeEnvironment.setQualifiers("+land");
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		Activity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		// Null when the screen asked for no permission.
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		if (request != null) {
			// Granted in the application first, so later permission checks agree with the result
			// given to the activity.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		// The YouTube player is handed over only once the window has focus.
		controller.windowFocusChanged(true);
		View video = activity.findViewById(com.bolero.movieviewtv.R.id.surface_view);
		if (video instanceof VideoViewEx)
			shadowOf((VideoViewEx) video).setDuration(Integer.getInteger("start.duration", 60000));
		run(Long.getLong("start.millis", 3000L), video);
		// An unset property splits into one empty name, which is skipped; each tap is a down and
		// an up at the view's centre 50 ms apart, then 500 ms run.
		for (String name : System.getProperty("start.tap", "").split(",")) {
			if (name.isEmpty())
				continue;
			View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
			run(500, video);
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(root);
		// The latest dialog may already be dismissed, hence the isShowing checks.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}

		// 480x800 when the window has not been laid out.
		int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// Centres the dialog: a 1920x1080 screen and an 800x400 dialog give an offset of (560,
			// 340).
			canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		// Relative to the working directory.
		File png = new File(System.getProperty("start.png", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** Prints each text shown on the screen with its view's id. */
	private static void print(View view) {
		// A hidden or off-screen view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// "-" marks a view without an id; line breaks print as " / ", so each text stays on
			// one line.
			String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
			System.out.println("  [" + id + "] " + ((TextView) view).getText().toString().replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
