/*
 * Launches GameActivity through ProgramB, then calls the static bridge methods of GameAppBase,
 * UrlConnect, KeyboardMgr, WebviewMgr, LoadingView, GameConfig and others as the game's native
 * side does. Their Android effects are checked through Robolectric shadows: started intents,
 * dialogs, toasts, views and web loads. Calls back into the game are read from NativeCalls.CALLS,
 * which ProgramB.start clears. Static state outlives a test in the process, so some tests reset it
 * by reflection or by calling Unloading first.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;

import com.fensaria.gtmobile.GameActivity;

import org.cocos2dx.lib.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

// Program B's device, input, web and config jobs, called as the game's C++ calls them on the running GameAppBase.
@RunWith(RobolectricTestRunner.class)
public class ProgramBShellTest
{
	/**
	 * Returns the controller rather than the activity so tests can drive pause, newIntent and
	 * resume; idling runs the work posted during start-up.
	 */
	private static ActivityController<GameActivity> launch(Intent intent)
	{
		ActivityController<GameActivity> controller = ProgramB.start(intent);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * A link as a browser or another app would open it.
	 */
	private static Intent view(String url)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	// Waits for an activity that a bridge call starts from its own thread.
	private static Intent started(GameAppBase activity) throws InterruptedException
	{
		// Polls up to 150 times 20 ms, about 3 s; null means nothing was started, which the
		// offline check relies on.
		for (int i = 0; i < 150; i++) {
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(20);
		}
		return null;
	}

	/**
	 * Registers an activity named pkg.Main with the filter so package-manager queries find pkg
	 * installed; a second call for the same package adds a filter to the existing activity.
	 */
	private static void addApp(GameAppBase activity, String pkg, IntentFilter filter)
	{
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void friendRoomLink()
	{
		// Cold start from a link: the game asks for the room once.
		ActivityController<GameActivity> controller = launch(view("https://game.example/theme/1234"));
		// Reading the room id consumes it: the first call gives 1234, the link's trailing digits,
		// and the second gives 0.
		assertEquals(1234, GameAppBase.GetFriendThemeRoomIdByUrl());
		assertEquals(0, GameAppBase.GetFriendThemeRoomIdByUrl());
		// While running: a link whose path does not end in digits sets nothing, one that does goes to the game on resume.
		controller.pause().newIntent(view("https://game.example/theme/abc")).resume();
		assertEquals(0, GameAppBase.GetFriendThemeRoomIdByUrl());
		controller.pause().newIntent(view("https://game.example/theme/5678")).resume();
		// Exactly one GoToFriendTheme call, so the abc link sent none.
		assertEquals(1, NativeCalls.CALLS.stream().filter(c -> c.contains("GoToFriendTheme")).count());
		assertTrue(NativeCalls.CALLS.contains("[game] GameAppBase.JavaCallOnResumeGoToFriendTheme(5678)"));
	}

	// LINE share of a link and of the framed picture: each only when LINE can take it.
	@Test
	public void lineShare() throws Exception
	{
		GameAppBase activity = launch(null).get();
		String line = "jp.naver.line.android";
		// A 120 by 80 PNG in the cache folder is the picture to frame and share.
		File picture = new File(activity.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Before LINE is registered, both shares answer false and start nothing.
		assertFalse(GameAppBase.IsAppInstalled(activity, line));
		assertFalse(GameAppBase.ShareFriendThemeLinkToLine("Join me", "https://game.example/theme/1234"));
		assertFalse(GameAppBase.LineShareImage(picture.getPath()));
		assertNull(shadowOf(activity).getNextStartedActivity());

		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("line");
		addApp(activity, line, filter);
		filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		addApp(activity, line, filter);
		assertTrue(GameAppBase.IsAppInstalled(activity, line));
		assertTrue(GameAppBase.ShareFriendThemeLinkToLine("Join me", "https://game.example/theme/1234"));
		// The text and URL are joined by a newline and form-encoded: a space becomes +, the
		// newline %0A, ':' %3A and '/' %2F.
		assertEquals("line://msg/text/Join+me%0Ahttps%3A%2F%2Fgame.example%2Ftheme%2F1234", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(GameAppBase.LineShareImage(picture.getPath()));
		Intent shared = shadowOf(activity).getNextStartedActivity();
		// The intent is addressed to LINE, typed as PNG, and grants read access to the content
		// URI; the mask isolates that one flag.
		assertEquals(line + " image/png " + Intent.FLAG_GRANT_READ_URI_PERMISSION,
				shared.getPackage() + " " + shared.getType() + " " + (shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
		Uri png = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI comes from the app's FileProvider, whose authority is the package name plus
		// .provider.
		assertEquals("com.fensaria.mjstar31.provider", png.getAuthority());
		Bitmap framed = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(png));
		// The shared image is the framed copy: 120 + 40 = 160 px wide.
		assertEquals(120 + 40, framed.getWidth());
	}

	@Test
	public void deviceUtilities() throws Exception
	{
		GameAppBase activity = launch(null).get();
		assertEquals("com.fensaria.mjstar31", UrlConnect.getPackageName());
		assertEquals("1.0", UrlConnect.getVersion());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 << 20 is 314572800 bytes, which readMemUsage reports as "300", in megabytes.
		memory.availMem = 300L << 20;
		memory.lowMemory = true;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals("300", UrlConnect.readMemUsage());
		assertTrue(UrlConnect.igsLowMemCanUse());
		assertTrue(UrlConnect.HasVibrate());
		UrlConnect.VibrateMobile();
		// VibrateMobile asks for a 300 ms vibration.
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("", UrlConnect.getAndOpenMacAddress());
		// Each Chinese character takes 3 bytes in UTF-8 and the a takes 1, giving 7; an unknown
		// charset gives 0.
		assertEquals(7, UrlConnect.getByteLength("中文a", "UTF-8"));
		assertEquals(0, UrlConnect.getByteLength("中文a", "no-such-charset"));

		System.setProperty("gms.adid", "ad-42");
		try {
			// The advertising id is not there at once, so the test waits until it is non-empty.
			ProgramB.await(() -> !UrlConnect.getADID().isEmpty());
		} finally {
			System.clearProperty("gms.adid");
		}

		UrlConnect.connectUrl("https://news.example/a");
		assertEquals("https://news.example/a", started(activity).getDataString());
		UrlConnect.openStore("market://details?id=com.other.game");
		assertEquals("market://details?id=com.other.game", started(activity).getDataString());
		UrlConnect.openGooglePlay("com.other.game", "amy", "k1");
		// Without the target game installed, openGooglePlay opens its store page.
		assertEquals("market://details?id=com.other.game", started(activity).getDataString());
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		addApp(activity, "com.other.game", launcher);
		// Once the package has a launcher activity, openGooglePlay starts the game itself and
		// passes the user name and check key as extras.
		UrlConnect.openGooglePlay("com.other.game", "amy", "k1");
		Intent game = started(activity);
		assertEquals("com.other.game", game.getPackage());
		assertEquals("amy", game.getStringExtra("userName"));
		assertEquals("k1", game.getStringExtra("checkKey"));

		UrlConnect.setToast("Saved");
		// The toast is posted to the main looper, so it shows only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// The exit dialog: the positive button only closes it, the negative one exits the game.
		UrlConnect.exitGameChick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(NativeCalls.CALLS.contains("[game] UrlConnect.CallExitGame()"));
		UrlConnect.exitGameChick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(NativeCalls.CALLS.contains("[game] UrlConnect.CallExitGame()"));

		// Offline, a link is not opened.
		assertTrue(UrlConnect.isNetworkConnected());
		// With no active network, isNetworkConnected turns false, and connectUrl then starts
		// nothing within the 3 s that started waits.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(UrlConnect.isNetworkConnected());
		UrlConnect.connectUrl("https://news.example/b");
		assertNull(started(activity));
	}

	/**
	 * Returns the newest field, which is the last child of the keyboard layer.
	 */
	private static EditText lastField(GameAppBase activity)
	{
		// The keyboard layer is the first view added after the engine's own.
		ViewGroup layer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		return (EditText) layer.getChildAt(layer.getChildCount() - 1);
	}

	/**
	 * Compares the four values as one list so a failure shows them all; the position is kept in
	 * the RelativeLayout margins.
	 */
	private static void assertRect(View view, int x, int y, int width, int height)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(x, y, width, height), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
	}

	@Test
	public void textInput()
	{
		GameAppBase activity = launch(null).get();
		// A field without a style takes the defaults.
		KeyboardMgr.CreateJavaKeyboard(32, 0, 0, 200, 80, 1);
		EditText plain = lastField(activity);
		assertEquals(25f, plain.getTextSize(), 0.01f);
		assertEquals(200, ((InputFilter.LengthFilter) plain.getFilters()[0]).getMax());
		assertNull(plain.getHint());
		assertEquals(Gravity.TOP, plain.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);

		// Style and placeholder set for id 31 before it exists are applied when it is created:
		// serif, size 30, at most 8 characters, and a red hint from 255, 0, 0.
		KeyboardMgr.SetTextStyleWithJavaKeyboard(31, "serif", 30f, 8);
		KeyboardMgr.SetPlaceHolderWithJavaKeyboard(31, "Nickname", 255, 0, 0);
		KeyboardMgr.CreateJavaKeyboard(31, 10, 20, 300, 40, 0);
		EditText field = lastField(activity);
		assertRect(field, 10, 20, 300, 40);
		assertEquals(Typeface.create("serif", Typeface.NORMAL), field.getTypeface());
		assertEquals(30f, field.getTextSize(), 0.01f);
		assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
		assertEquals("Nickname", field.getHint());
		assertEquals(Color.RED, field.getHintTextColors().getDefaultColor());

		field.setText("amy");
		// Reading the text returns what the field holds, even text put into it directly.
		assertEquals("amy", KeyboardMgr.GetTextWithJavaKeyboard(31));
		KeyboardMgr.SetStringWithJavaKeyboard(31, "bob");
		// The colour comes as red, green, blue, so 0, 255, 0 is Color.GREEN.
		KeyboardMgr.SetTextColorWithJavaKeyboard(31, 0, 255, 0);
		KeyboardMgr.SetTextIsSecureWithJavaKeyboard(31);
		assertEquals("bob", field.getText().toString());
		assertEquals(Color.GREEN, field.getCurrentTextColor());
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		KeyboardMgr.UseNumberTypeWithJavaKeyboard(31);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		KeyboardMgr.ChangeTextAreaWithJavaKeyboard(31, 1, 2, 3, 4);
		assertRect(field, 1, 2, 3, 4);
		KeyboardMgr.SetFocusWithJavaKeyboard(31);
		assertTrue(field.hasFocus());
		InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is shown first so that closing it has something to hide.
		input.showSoftInput(field, 0);
		KeyboardMgr.CloseKeyboardWithJavaKeyboard(31);
		assertFalse(shadowOf(input).isSoftInputVisible());
		KeyboardMgr.SetIsVisibleWithJavaKeyboard(31, false);
		// Hiding uses GONE, so the field also leaves the layout.
		assertEquals(View.GONE, field.getVisibility());

		// Unknown ids do nothing; removing takes the field off the layer.
		KeyboardMgr.SetStringWithJavaKeyboard(99, "x");
		KeyboardMgr.RemoveJavaKeyboard(99);
		assertEquals("", KeyboardMgr.GetTextWithJavaKeyboard(99));
		assertEquals("", plain.getText().toString());
		KeyboardMgr.RemoveJavaKeyboard(31);
		// Removing detaches field 31, leaving field 32 last on the layer.
		assertNull(field.getParent());
		assertSame(plain, lastField(activity));
	}

	@Test
	public void closeKeyBoard()
	{
		GameAppBase activity = launch(null).get();
		LayoutMgr.closeKeyBoard(); // no view has focus: nothing to close
		KeyboardMgr.CreateJavaKeyboard(41, 0, 0, 200, 40, 0);
		KeyboardMgr.SetFocusWithJavaKeyboard(41);
		EditText field = lastField(activity);
		shadowOf(activity).setCurrentFocus(field); // Robolectric's activity reports only the focus it is told
		InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		input.showSoftInput(field, 0);
		// With the focus set, closeKeyBoard hides the keyboard shown on that field.
		LayoutMgr.closeKeyBoard();
		assertFalse(shadowOf(input).isSoftInputVisible());
	}

	@Test
	public void smsBroadcastReportsTheSentResult()
	{
		GameAppBase activity = launch(null).get();
		// The fail URL comes from this config property.
		System.setProperty("game.config.SMSFail", "https://pay.example/fail");
		SMSBroadcast.CreateSMSBroadcast(activity);
		// A send that did not end in RESULT_OK counts as failed.
		activity.sendBroadcast(new Intent(SMSBroadcast.SENT_SMS_ACTION).setPackage(activity.getPackageName()));
		ShadowLooper.idleMainLooper();
		// On a failed send, the configured fail URL is passed to the game's LoadPayWebWithUrl.
		assertTrue(NativeCalls.CALLS.contains("[game] CPlusConnect.LoadPayWebWithUrl(https://pay.example/fail)"));
	}

	@Test
	public void webView() throws Exception
	{
		GameAppBase activity = launch(null).get();
		// Private fields are read by reflection: web is static, hence get(null), while closeButton
		// belongs to the WebviewMgr instance.
		Field webField = WebviewMgr.class.getDeclaredField("web");
		Field closeField = WebviewMgr.class.getDeclaredField("closeButton");
		webField.setAccessible(true);
		closeField.setAccessible(true);
		WebView web = (WebView) webField.get(null);
		ImageView close = (ImageView) closeField.get(WebviewMgr.GetInstance());

		WebviewMgr.ShowWebViewWithJava(10, 20, 400, 300);
		assertRect(web, 10, 20, 400, 300);
		WebviewMgr.LoadWebWithJava("https://news.example/a", true);
		assertEquals("https://news.example/a", shadowOf(web).getLastLoadedUrl());
		// A plain page load keeps the close button hidden.
		assertEquals(View.INVISIBLE, close.getVisibility());
		// The full-screen form loads the image URL wrapped in an HTML img with id resizeImage, and
		// shows the close button with its bitmap set.
		WebviewMgr.LoadWebWithJavaFullScreen("https://cdn.example/banner.png");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img id=\"resizeImage\" src=\"https://cdn.example/banner.png\""));
		assertEquals(View.VISIBLE, close.getVisibility());
		assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
		// Hiding loads about:blank, shrinks the view to a zero rectangle at 0, 0 and hides the
		// close button again.
		WebviewMgr.HideWebViewWithJava();
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertRect(web, 0, 0, 0, 0);
		assertEquals(View.INVISIBLE, close.getVisibility());
		CookieManager.getInstance().setCookie("https://news.example", "s=1");
		// The cookie set just before is gone after clearing.
		WebviewMgr.clearCookieWithJava();
		assertNull(CookieManager.getInstance().getCookie("https://news.example"));

		// The page's file chooser gets the picked file.
		Uri[][] picked = {new Uri[0]};
		WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
		};
		// Returning true tells the WebView the client took the callback; the client then starts
		// the picker for a result.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, images));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Another screen's result leaves the chooser waiting.
		GameAppBase.PickImageFromGallery();
		// PickImageFromGallery's own request is cancelled; the chooser's callback is not called,
		// so the slot stays empty.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Uri[0], picked[0]);
		// The chooser's result passes its data URI as a one-element array.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		assertArrayEquals(new Uri[] {Uri.parse("content://media/7")}, picked[0]);
		// A second answer finds no chooser waiting.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/8")));
		assertArrayEquals(new Uri[] {Uri.parse("content://media/7")}, picked[0]);

		// The page's "hippo" calls.
		JavaScriptInterface hippo = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("hippo");
		hippo.registerSuccessByJavaScript("amy");
		// Hiding the web view from the page is reported to the game as a registration cancel.
		hippo.invisibleWebViewByJavaScript();
		assertTrue(NativeCalls.CALLS.contains("[game] CPlusConnect.RegisterSuccess(amy)"));
		assertTrue(NativeCalls.CALLS.contains("[game] CPlusConnect.RegisterCancel()"));
		// A number and a body give an sms intent with the body in sms_body and no alert; an empty
		// number gives an alert instead.
		hippo.sentSMSByJavaScript("0912345678", "PAY 100");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("sms:0912345678", sms.getDataString());
		assertEquals("PAY 100", sms.getStringExtra("sms_body"));
		assertFalse(NativeCalls.CALLS.stream().anyMatch(c -> c.startsWith("[game] UrlConnect.ShowAlert")));
		hippo.sentSMSByJavaScript("", "PAY 100");
		assertTrue(NativeCalls.CALLS.stream().anyMatch(c -> c.startsWith("[game] UrlConnect.ShowAlert")));
		// Billing answers unpaid: the purchase gets the cannot-connect dialog.
		hippo.sendRequestPurchase("coin_100");
		ShadowLooper.idleMainLooper();
		// The dialog id is the one UrlConnect defines for the cannot-connect dialog.
		assertEquals(Integer.valueOf(UrlConnect.DIALOG_CANNOT_CONNECT_ID), shadowOf(activity).getLastShownDialogId());
	}

	@Test
	public void loadingDialog()
	{
		launch(null);
		LoadingView.Unloading(); // one left showing by an earlier test in this process
		ShadowLooper.idleMainLooper();
		// Two Loading calls show a single dialog; after two Unloading calls it is hidden.
		LoadingView.Loading();
		LoadingView.Loading();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		LoadingView.Unloading();
		LoadingView.Unloading();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void configAndLanguage() throws Exception
	{
		// Each property named game.<getter> sets the value that getter reports here; the URL
		// template's %s receives the bundle id.
		String[][] settings = {{"game.GetBundleIdentifier", "com.fensaria.gtmobile"}, {"game.GetGameKind", "12"}, {"game.GetClientType", "3"},
				{"game.GetIAPPostUrl", "http://127.0.0.1:9/iap"}, {"game.GetSystemEnvironment", "1"}, {"game.GetGameConfigUrl", "https://cdn.example/%s/config.json"}};
		for (String[] setting : settings)
			System.setProperty(setting[0], setting[1]);
		Locale locale = Locale.getDefault();
		// DefaultConfig reads the game's values once a process: each check starts it afresh.
		Field defaultConfig = DefaultConfig.class.getDeclaredField("g_config");
		defaultConfig.setAccessible(true);
		try {
			GameConfig.ReloadGameConfigWithJava();
			assertEquals("com.fensaria.gtmobile", GameConfig.GetBundleIdentifierWithJava());
			assertEquals(12, GameConfig.GetGameKindWithJava());
			assertEquals(3, GameConfig.GetClientTypeWithJava());
			assertEquals("http://127.0.0.1:9/iap", GameConfig.GetInstance().IAP_POST_URL);
			// Cleared so DefaultConfig.GetInstance reads the properties just set rather than
			// values kept from earlier.
			defaultConfig.set(null, null);
			// Environment 1 maps to the external test environment.
			assertEquals(DefaultConfig.SystemEnvironment.SYSTEM_EXTERNAL_TEST_ENVIRONMENT, DefaultConfig.GetInstance().SYSTEM_ENVIRONMENT);
			assertEquals("https://cdn.example/com.fensaria.gtmobile/config.json", DefaultConfig.GetInstance().GAME_CONFIG_URL);
			// An environment the game does not know keeps the external one.
			System.setProperty("game.GetSystemEnvironment", "7");
			defaultConfig.set(null, null);
			assertEquals(DefaultConfig.SystemEnvironment.SYSTEM_EXTERNAL_ENVIRONMENT, DefaultConfig.GetInstance().SYSTEM_ENVIRONMENT);

			Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
			// The script decides the result: zh-Hans-CN gives language 3 and the code zh_CN_#Hans,
			// Locale.toString's form with a script, while Locale.CHINA, which has no script, gives
			// 2.
			assertEquals(3, MultiLanguage.GetLanguageWithJava());
			assertEquals("zh_CN_#Hans", MultiLanguage.GetLanguageCodeWithJava());
			Locale.setDefault(Locale.CHINA);
			assertEquals(2, MultiLanguage.GetLanguageWithJava());
		} finally {
			// Restores the properties, the locale and the config, rebuilding GameConfig, so later
			// tests in this process see the defaults.
			for (String[] setting : settings)
				System.clearProperty(setting[0]);
			Locale.setDefault(locale);
			defaultConfig.set(null, null);
			GameConfig.ReloadGameConfigWithJava();
		}
	}

	@Test
	public void networkState()
	{
		GameAppBase activity = launch(null).get();
		// The first broadcast finds the networks connected and reports true; after every
		// NetworkInfo is marked disconnected, the second reports false. The filter keeps only the
		// SetNetWorkState calls, in order.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		for (NetworkInfo info : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("[game] CPlusConnect.SetNetWorkState(true)", "[game] CPlusConnect.SetNetWorkState(false)"),
				NativeCalls.CALLS.stream().filter(c -> c.contains("SetNetWorkState")).collect(Collectors.toList()));
	}
}
