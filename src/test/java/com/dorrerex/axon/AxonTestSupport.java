package com.dorrerex.axon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.dorrerex.axon.activity.LoginActivity;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.activity.TransactionActivity;
import com.dorrerex.axon.controller.LocationTrackingManager;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.controller.Server.TransactionServerDownloader;
import com.dorrerex.axon.controller.Server.TransactionServerUploader;
import com.dorrerex.axon.location.LocationHandler;
import com.dorrerex.axon.model.SharedPrefs;
import com.dorrerex.axon.task.AutoRefreshTimer;
import com.dorrerex.axon.task.AutoUpdateTimer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the job tests share: a clean app per test, the dispatch side of the queues and the bucket
 * (the stand-ins of stubs/servers.sh), sign-in through the launcher screen, and transaction JSON.
 */
public class AxonTestSupport {

	public static final String DRIVER = "TRUCK1234";
	public static final String COMPANY = "TRUCK";
	public static final String BUCKET = "axon";

	/** The app's singletons outlive Robolectric's per-test application; each test starts clean. */
	public static void resetApp() throws Exception {
		setStatic(SharedPrefs.class, "sharedPreferences", null);
		setStatic(LocationTrackingManager.class, "manager", null);
		setStatic(LocationHandler.class, "locationManager", null);
		TransactionManager.getInstance().clearAll();
		setStatic(TransactionManager.class, "manager", null);
		for (Class<?> timer : new Class<?>[] {AutoUpdateTimer.class, AutoRefreshTimer.class}) {
			Object instance = getStatic(timer, "instance");
			if (instance != null) {
				Timer running = (Timer) get(instance, "timer");
				if (running != null) running.cancel();
				setStatic(timer, "instance", null);
			}
		}
		// a fresh process's uploader and downloader
		ServerManager.transactionDownloader = new TransactionServerDownloader(null);
		ServerManager.transactionUploader = new TransactionServerUploader(null);
		ServerManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		ServerManager.credentials = null;
		ServerManager.lastUpdateTime = null;
		ServerManager.getInstance().errorShowing = false;
		for (String queue : new String[] {DRIVER, COMPANY}) {
			receiveAll(queue);
		}
	}

	public static AmazonSQSClient sqs() {
		return new AmazonSQSClient(new BasicAWSCredentials("dispatch", "dispatch"));
	}

	public static AmazonS3Client s3() {
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials("dispatch", "dispatch"));
		s3.setEndpoint(ServerConstants.S3_ENDPOINT);
		return s3;
	}

	/** Dispatch puts a message on a queue. */
	public static void send(String queue, JSONObject message) {
		sqs().sendMessage(ServerConstants.QUEUE_URI + queue, message.toString());
	}

	/** Takes every message off a queue. */
	public static List<JSONObject> receiveAll(String queue) throws JSONException {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		AmazonSQSClient sqs = sqs();
		String url = ServerConstants.QUEUE_URI + queue;
		List<Message> received;
		do {
			received = sqs.receiveMessage(new ReceiveMessageRequest(url).withMaxNumberOfMessages(10)).getMessages();
			for (Message message : received) {
				messages.add(new JSONObject(message.getBody()));
				sqs.deleteMessage(url, message.getReceiptHandle());
			}
		} while (!received.isEmpty());
		return messages;
	}

	/** Plays the ten-minute timer: its scheduled sync task runs on a thread of its own. */
	public static void runTimedSync() throws Exception {
		Thread timer = new Thread((java.util.TimerTask) get(AutoUpdateTimer.getInstance(), "task"));
		timer.start();
		timer.join();
	}

	/** Runs the main looper until the condition holds; background tasks post their results there. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts the launcher screen as Android does: from the launcher intent the manifest declares. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<T> first = (Class<T>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(first, launcher).setup();
	}

	/** Types the passcode and taps the login button; returns the intent of the next screen. */
	public static Intent enterPasscode(final Activity login, String passcode) throws Exception {
		((EditText) login.findViewById(R.id.userId)).setText(passcode);
		clickButton(login, "Log in");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing()
				|| ShadowToast.getLatestToast() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Signs the driver in from the launcher and opens the transaction list, loaded. */
	public static ActivityController<TransListPullRefreshActivity> signIn() throws Exception {
		Intent next = enterPasscode(AxonTestSupport.<LoginActivity>launch().get(), DRIVER);
		return openList(next);
	}

	public static ActivityController<TransListPullRefreshActivity> openList(Intent intent) throws Exception {
		final ActivityController<TransListPullRefreshActivity> list =
				Robolectric.buildActivity(TransListPullRefreshActivity.class, intent).setup();
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil(() -> !loading.isShowing());
		return list;
	}

	/** Taps the visible button with this text. */
	public static void clickButton(Activity activity, String text) {
		View button = findByText(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, button != null);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static View findByText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Lets the main looper run its frames, so lists lay out their rows. */
	public static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Long-presses a list row and picks an item of its context menu. */
	public static void longPressAndChoose(AbsListView list, int position, String item) {
		layout();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		chooseFromMenu(item);
	}

	/** Picks an item of the context menu that is showing. */
	public static void chooseFromMenu(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Taps a button of the latest alert dialog. */
	public static void answerDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a row of the transaction list as the driver's tap does. */
	public static ActivityController<TransactionActivity> openTransaction(
			TransListPullRefreshActivity list, int position) {
		list.listView.performItemClick(null, position, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(TransactionActivity.class, open).setup();
	}

	/** Taps a group of the transaction screen; returns the screen it starts, if any. */
	public static Intent tapGroup(TransactionActivity screen, int position) {
		screen.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The device's media store, which Android asks to scan a camera's output file; it answers with the file itself. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's camera, asked for by this capture button: the photo lands in the file the app asked for. */
	public static void takePhoto(Activity edit, View capture) throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(edit.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		capture.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).getNextStartedActivity();
		assertTrue("android.media.action.IMAGE_CAPTURE".equals(camera.intent.getAction()));
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get("src/main/res/drawable/new_ticket.png"),
				Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
	}

	// Transaction messages as dispatch writes them

	public static JSONObject transaction(String uniqueId, String displayId, int type, JSONObject... groups) throws JSONException {
		JSONObject transaction = new JSONObject();
		transaction.put("MsgType", 1);
		transaction.put("UniqueId", uniqueId);
		transaction.put("Delete", 0);
		transaction.put("CreationDate", "20141201.120000");
		transaction.put("DisplayId", displayId);
		transaction.put("Type", type);
		transaction.put("Groups", new JSONArray(Arrays.asList(groups)));
		return transaction;
	}

	public static JSONObject group(String name, boolean repeatable, JSONObject... fields) throws JSONException {
		JSONObject group = new JSONObject();
		group.put("Name", name);
		group.put("Repeatable", repeatable ? 1 : 0);
		group.put("Fields", new JSONArray(Arrays.asList(fields)));
		return group;
	}

	public static JSONObject field(int type, String name, String value) throws JSONException {
		JSONObject field = new JSONObject();
		field.put("Type", type);
		field.put("FieldName", name);
		field.put("Prompt", name);
		field.put("Value", value);
		field.put("Mandatory", 0);
		field.put("Readonly", 0);
		return field;
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object get(Object instance, String name) throws Exception {
		Field field = instance.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(instance);
	}
}
