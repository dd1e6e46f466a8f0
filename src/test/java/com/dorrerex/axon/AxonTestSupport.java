package com.dorrerex.axon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.dorrerex.axon.activity.LoginActivity;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransListPullRefreshActivity;
import com.dorrerex.axon.controller.LocationTrackingManager;
import com.dorrerex.axon.controller.ServerManager;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.model.SharedPrefs;
import com.dorrerex.axon.task.AutoRefreshTimer;
import com.dorrerex.axon.task.AutoUpdateTimer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
		setStatic(com.dorrerex.axon.location.LocationHandler.class, "locationManager", null);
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
		ServerManager.transactionDownloader = new com.dorrerex.axon.controller.Server.TransactionServerDownloader(null);
		ServerManager.transactionUploader = new com.dorrerex.axon.controller.Server.TransactionServerUploader(null);
		ServerManager.getInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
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
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<T> first = (Class<T>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(first, launcher).setup();
	}

	/** Types the passcode and taps the login button; returns the intent of the next screen. */
	public static Intent enterPasscode(final Activity login, String passcode) throws Exception {
		((EditText) login.findViewById(R.id.userId)).setText(passcode);
		clickButton(login, "Log in");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing()
				|| org.robolectric.shadows.ShadowToast.getLatestToast() != null);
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
		final android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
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
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Lets the main looper run its frames, so lists lay out their rows. */
	public static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** Long-presses a list row and picks an item of its context menu. */
	public static void longPressAndChoose(android.widget.AbsListView list, int position, String item) {
		layout();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		chooseFromMenu(item);
	}

	/** Picks an item of the context menu that is showing. */
	public static void chooseFromMenu(String item) {
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.contentEquals(((android.view.MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Taps a button of the latest alert dialog. */
	public static void answerDialog(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a row of the transaction list as the driver's tap does. */
	public static ActivityController<com.dorrerex.axon.activity.TransactionActivity> openTransaction(
			TransListPullRefreshActivity list, int position) {
		list.listView.performItemClick(null, position, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(com.dorrerex.axon.activity.TransactionActivity.class, open).setup();
	}

	/** Taps a group of the transaction screen; returns the screen it starts, if any. */
	public static Intent tapGroup(com.dorrerex.axon.activity.TransactionActivity screen, int position) {
		screen.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The device's media store, which Android asks to scan a camera's output file; it answers with the file itself. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			android.os.Bundle scanned = new android.os.Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(path)));
			return scanned;
		}
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's camera: the photo lands in the file the app asked for. */
	public static void takePhoto(Activity edit) throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
		shadowOf(edit.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		clickButton(edit, "Take a Picture");
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).getNextStartedActivity();
		assertTrue("android.media.action.IMAGE_CAPTURE".equals(camera.intent.getAction()));
		android.net.Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/new_ticket.png"),
				java.nio.file.Paths.get(output.getPath()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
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
		transaction.put("Groups", new JSONArray(java.util.Arrays.asList(groups)));
		return transaction;
	}

	public static JSONObject group(String name, boolean repeatable, JSONObject... fields) throws JSONException {
		JSONObject group = new JSONObject();
		group.put("Name", name);
		group.put("Repeatable", repeatable ? 1 : 0);
		group.put("Fields", new JSONArray(java.util.Arrays.asList(fields)));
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
