/*
 * Launches GameActivity, then runs the server-facing jobs against a GameServer that setUp starts
 * for each test. Results are checked on both sides: requests the server received, selected by path
 * with got, and calls into the game, found in NativeCalls.CALLS with called. Most jobs finish on
 * other threads, so tests wait with ProgramB.await, which polls while idling the main looper. Some
 * also add a short sleep so that work ending just after the awaited effect is counted. Counts are
 * taken relative to earlier requests.
 */
package com.fensaria.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Program B's game-server jobs (nickname, device id, image cache, Facebook LC login, purchase receipt, push registration) against the stand-in game server.
@RunWith(RobolectricTestRunner.class)
public class GameServerJobsTest
{
	/**
	 * A new server for each test, set in setUp; its received list is filled by the server's own
	 * threads, so got reads it under the list's lock.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception
	{
		server = GameServer.start();
	}

	@After
	public void tearDown()
	{
		System.clearProperty("facebook.account"); // the Facebook stand-in's account, set by the login test
	}

	/**
	 * Idles the main looper so start-up work posted there has run, then clears the recorded native
	 * calls so each check sees only calls made after launch.
	 */
	private static GameAppBase launch(Intent intent)
	{
		GameAppBase activity = ProgramB.start(intent).get();
		ShadowLooper.idleMainLooper();
		GameConfig.ReloadGameConfigWithJava(); // the game server's settings, whoever started the app first
		NativeCalls.CALLS.clear();
		return activity;
	}

	/**
	 * Copies out, in arrival order, every request to exactly this path, so callers can count and
	 * index without holding the lock; the list is empty when none came.
	 */
	private List<GameServer.Request> got(String path)
	{
		List<GameServer.Request> list = new ArrayList<>();
		synchronized (server.received) {
			for (GameServer.Request r : server.received)
				if (r.path.equals(path))
					list.add(r);
		}
		return list;
	}

	/**
	 * Each recorded call into the game is prefixed with "[game] ", so callers pass only the call
	 * text.
	 */
	private static boolean called(String line)
	{
		return NativeCalls.CALLS.contains("[game] " + line);
	}

	// the request thread clears its busy flag just after it stores its result
	private static void nickname(String lc, String name, BooleanSupplier done) throws InterruptedException
	{
		NicknameRegister.SendNicknameForRegisterByJava(lc, name, 3);
		ProgramB.await(done);
		// The done condition turns true when the result is stored, a moment before the busy flag
		// clears; without this pause the next send could be dropped as busy.
		Thread.sleep(200);
	}

	@Test
	public void nicknameRegisterPostsBig5AndReadsStateMessageAndSuggestion() throws Exception
	{
		launch(new Intent());
		NicknameRegister.InitNicknameRegister();
		// Counts are taken relative to earlier requests so the checks hold whatever the server has
		// already seen.
		int before = got("/nickname").size();
		// With hold set, the server keeps the request waiting until the latch is counted down, so
		// the first send is still running when the second is made.
		server.hold = new CountDownLatch(1);
		NicknameRegister.SendNicknameForRegisterByJava("lc-a", "小明", 3);
		ProgramB.await(() -> got("/nickname").size() == before + 1);
		NicknameRegister.SendNicknameForRegisterByJava("lc-a", "小華", 4); // dropped: the first one is running
		// Gives the second send time to reach the server if it were not dropped; the size check
		// below then shows only one arrived.
		Thread.sleep(300);
		server.hold.countDown();
		server.hold = null;
		ProgramB.await(() -> NicknameRegister.GetSuggestNickNameByJava().equals("小明 "));
		Thread.sleep(200);
		assertTrue(NicknameRegister.GetIsRegisterSuccess());
		List<GameServer.Request> sent = got("/nickname");
		assertEquals(before + 1, sent.size());
		GameServer.Request r = sent.get(before);
		// The form carries the nickname and avatar number 3. The name is percent-encoded at two
		// bytes per character, four escapes for two characters, where UTF-8 would give six.
		assertEquals("f_strNickname=%A4%70%A9%FA&f_nAvatraNo=3", r.body);
		assertEquals("lc-a", r.query.get("lc"));
		assertEquals(GameConfig.GetInstance().NICKNAME_REFERER_URL, r.headers.getFirst("Referer"));

		// taken: the message loses its tags, the suggestion keeps its trailing space, success stays
		nickname("lc-b", "小明", () -> called("UrlConnect.ShowAlert(小明 is taken, STRING_SYSTEM_INFO)"));
		// The taken answer replaces the suggestion but leaves the earlier success flag set.
		assertEquals("小明2 ", NicknameRegister.GetSuggestNickNameByJava());
		assertTrue(NicknameRegister.GetIsRegisterSuccess());

		NicknameRegister.InitNicknameRegister();
		assertFalse(NicknameRegister.GetIsRegisterSuccess());
		assertEquals("", NicknameRegister.GetSuggestNickNameByJava());
		// With the flag and suggestion reset, an empty name and then an empty lc each end in an
		// alert and change neither.
		nickname("lc-b", "", () -> called("UrlConnect.ShowAlert(Nickname is empty, STRING_SYSTEM_INFO)"));
		nickname("", "阿明", () -> called("UrlConnect.ShowAlert(Unknown Error!, STRING_SYSTEM_INFO)"));
		assertFalse(NicknameRegister.GetIsRegisterSuccess());
		assertEquals("", NicknameRegister.GetSuggestNickNameByJava());
	}

	@Test
	public void requestDeviceIdPostsTheMacAndKeepsTheServersId() throws Exception
	{
		launch(new Intent());
		UrlConnect.requestDeviceID(server.http + "/deviceid");
		// The wait compares the stored id with the number of /deviceid requests, which is the id
		// the server answers with here, so it passes only once the latest answer is stored.
		ProgramB.await(() -> got("/deviceid").size() > 0 && UrlConnect.getDeviceID() == got("/deviceid").size());
		GameServer.Request r = got("/deviceid").get(got("/deviceid").size() - 1);
		// The MAC field is empty, matching getAndOpenMacAddress returning an empty string on this
		// device.
		assertEquals("{\"MAC\":\"\"}", r.body);
		assertEquals(java.util.Locale.getDefault().toString(), r.headers.getFirst("Accept-Language"));

		long id = UrlConnect.getDeviceID();
		// A path the server does not serve: the failure surfaces as a toast starting with the HTTP
		// reason, and the id from the first request is kept.
		UrlConnect.requestDeviceID(server.http + "/deviceld");
		ProgramB.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("(Not Found)"));
		assertEquals(id, UrlConnect.getDeviceID());
	}

	@Test
	public void cacheFileDownloadsAnImageOnceAndReportsItsPath() throws Exception
	{
		launch(new Intent());
		// nanoTime makes the URL new to the cache. The cache name is the MD5 of the whole URL plus
		// the extension plus .igs, so a.png becomes <md5>.png.igs.
		String url = server.http + "/img/facebook-" + System.nanoTime() + ".jpg", name = MD5.getMD5(url) + ".jpg.igs";
		String path = CacheFile.getImagePath(url);
		// The returned string is a flag digit followed by the path: "0" before download and "1"
		// once cached, so substring(1) is the file path.
		assertTrue(path, path.startsWith("0") && path.endsWith("/" + name));
		assertTrue(CacheFile.getImagePath(server.http + "/img/a.png").endsWith("/" + MD5.getMD5(server.http + "/img/a.png") + ".png.igs"));

		// The two-argument form downloads and reports the path to the game with the given tag. The
		// file then holds what the server sent, which here is the part of the URL after /img/.
		CacheFile.getImagePath(url, "7");
		assertTrue(called("CacheFile.nativeCallGetImageLocation(" + path.substring(1) + ", 7)"));
		assertEquals(url.substring(url.indexOf("/img/") + 5), new String(Files.readAllBytes(new File(path.substring(1)).toPath())));
		assertEquals("1" + path.substring(1), CacheFile.getImagePath(url));
		// A second request with tag 8 is answered from the cache: the server saw this image's path
		// only once.
		CacheFile.getImagePath(url, "8");
		assertTrue(called("CacheFile.nativeCallGetImageLocation(" + path.substring(1) + ", 8)"));
		assertEquals(1, got(url.substring(url.indexOf("/img/"))).size());

		// A failed download reports an empty path along with its tag.
		CacheFile.getImagePath(server.http + "/gone.jpg", "9");
		assertTrue(called("CacheFile.nativeCallGetImageLocation(, 9)"));
		// A download cut off halfway leaves nothing that would pass as cached.
		String cut = server.http + "/img/cut-facebook-" + System.nanoTime() + ".jpg";
		// The IOException of the cut download reaches the caller; afterwards the flag is still 0,
		// so a later request downloads again.
		try {
			CacheFile.getImagePath(cut, "10");
			fail();
		} catch (IOException e) {
			assertTrue(CacheFile.getImagePath(cut).startsWith("0"));
		}
	}

	/**
	 * Sets the account the login reports, then hands the result straight to onActivityResult under
	 * LoginManager's request code with null data. It then waits until the state leaves 1, the
	 * connecting state.
	 */
	private static void facebookLogin(GameAppBase activity, String account) throws InterruptedException
	{
		System.setProperty("facebook.account", account);
		FacebookAdapter.LoginToFB();
		activity.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, null);
		ProgramB.await(() -> FacebookAdapter.GetFBConnectState() != 1);
	}

	@Test
	public void facebookLcLoginRegistersNewUsersAndKeepsTheLc() throws Exception
	{
		// DefaultConfig reads the engine's settings once: start it afresh, as the app does
		Field config = DefaultConfig.class.getDeclaredField("g_config");
		config.setAccessible(true);
		config.set(null, null);
		GameAppBase activity = launch(new Intent());
		// A fresh uid is unknown to the server, so this first login takes the register path.
		String uid = String.valueOf(System.nanoTime());
		facebookLogin(activity, uid);
		// State 3 ends a login that obtained an lc.
		assertEquals(3, FacebookAdapter.GetFBConnectState());
		assertEquals("lc-" + uid, FacebookAdapter.GetFacebookLc());
		// The last /fblogin request carries the uid, the token derived from it, and the app id
		// from the adapter's login object.
		GameServer.Request login = got("/fblogin").get(got("/fblogin").size() - 1);
		assertEquals(uid, login.query.get("uid"));
		assertEquals("fb-token-" + uid, login.query.get("token"));
		assertEquals(FacebookAdapter.g_fbLogin.GetFbAppId(), login.query.get("app"));
		GameServer.Request register = got("/fbregister").get(got("/fbregister").size() - 1);
		assertEquals("fbsession=" + uid + "; Path=/;", register.headers.getFirst("Cookie"));
		assertEquals(GameConfig.GetInstance().FACEBOOK_REGISTER_COUNT_URL, register.headers.getFirst("Referer"));

		// a registered user gets the lc at once
		int registers = got("/fbregister").size();
		facebookLogin(activity, uid);
		assertEquals(3, FacebookAdapter.GetFBConnectState());
		assertEquals("lc-" + uid, FacebookAdapter.GetFacebookLc());
		assertEquals(registers, got("/fbregister").size());

		// the server refuses to register an account: its message is the game's alert
		facebookLogin(activity, "guest");
		// A refused registration leaves state 2 and shows the server's message as the alert text.
		assertEquals(2, FacebookAdapter.GetFBConnectState());
		assertTrue(called("UrlConnect.ShowAlert(guest is no Facebook account, 註冊錯誤)"));
	}

	@Test
	public void boughtPurchasePostsItsReceiptWithTheUsersLc() throws Exception
	{
		launch(new Intent());
		UrlConnect.setUserLC("lc-7");
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gold_100\",\"purchaseState\":%d,\"purchaseToken\":\"%s\"}";
		// purchaseState 0 marks the bought purchase and 4 the pending one; the signature holds +,
		// / and = to check their form encoding.
		Purchase bought = new Purchase(String.format(json, 0, "t1"), "sig+/="), pending = new Purchase(String.format(json, 4, "t2"), "sig");
		int before = got("/iap").size();
		// A USER_CANCELED result sends nothing even with a purchase. With OK, only the bought one
		// of the two is posted, so exactly one /iap request is expected.
		UrlConnect.mBillingMgr.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), List.of(bought));
		UrlConnect.mBillingMgr.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), List.of(pending, bought));
		ProgramB.await(() -> got("/iap").size() > before);
		// Leaves time for any second post to arrive before the count is checked.
		Thread.sleep(200);
		List<GameServer.Request> sent = got("/iap");
		assertEquals(before + 1, sent.size());
		String[] form = sent.get(before).body.split("&");
		// substring(16) skips the first field's name and equals sign; the rest decodes to the
		// purchase JSON unchanged.
		assertEquals(String.format(json, 0, "t1"), URLDecoder.decode(form[0].substring(16), "UTF-8"));
		// The other fields come in a fixed order, with + / = sent as %2B %2F %3D.
		assertArrayEquals(new String[] {"f_strSignature=sig%2B%2F%3D", "f_strStartID=gold_100", "f_strUserID=lc-7"},
				new String[] {form[1], form[2], form[3]});
	}

	@Test
	public void pushRegistersOncePerAppVersionAndReportsTheOpenedNotification() throws Exception
	{
		// AsyncTask work waits in this executor until runAll, so the test chooses when GCM
		// registration runs, and runAll's count tells how many registrations were started.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		int opened = got("/AndroidService/AndroidService.asmx/OpenPushNotification").size();
		int added = got("/AndroidService/AndroidService.asmx/AddRegistrationV3").size();
		// opened from a push notification; the start registers with GCM under the game's project number
		GameAppBase activity = ProgramB.start(new Intent().putExtra("IGSPushNotifications", "1").putExtra("PushMessage", "hello")).get();
		SharedPreferences prefs = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
		PushNotifications.Register(5, "early", 1); // no registration id yet: nothing is sent
		background.runAll();
		// After the queued work runs, GCM has been asked with the game's sender id, and the id it
		// returned is stored with app version 1.
		assertArrayEquals(new String[] {"100000000001"}, GoogleCloudMessaging.senderIds);
		assertEquals(GoogleCloudMessaging.registrationId, prefs.getString("registration_id", ""));
		assertEquals(1, prefs.getInt("appVersion", 0));
		// The extras of the starting intent produce a click call carrying the message and an
		// OpenPushNotification request.
		ProgramB.await(() -> called("PushNotifications.PushNotificationClick(hello)")
				&& got("/AndroidService/AndroidService.asmx/OpenPushNotification").size() > opened);

		// Now that an id is stored, Register posts it with the account id, nickname and device id;
		// phone type and Android version are the values Robolectric reports.
		PushNotifications.Register(6, "nick", 99);
		ProgramB.await(() -> got("/AndroidService/AndroidService.asmx/AddRegistrationV3").size() > added);
		Thread.sleep(200);
		List<GameServer.Request> sent = got("/AndroidService/AndroidService.asmx/AddRegistrationV3");
		assertEquals(added + 1, sent.size());
		assertEquals("bundleId=com.fensaria.mjstar31&registrationId=" + GoogleCloudMessaging.registrationId
				+ "&phoneType=robolectric&androidVersion=35&accountId=6&nickname=nick&deviceId=99", sent.get(added).body);

		// the same version keeps its id; a new version registers again
		ProgramB.start();
		// A restart at the stored version queues no registration task.
		assertEquals(0, background.runAll());
		// Raising the installed versionCode to 2 makes the next start register again and store
		// version 2.
		Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		ProgramB.start();
		assertEquals(1, background.runAll());
		assertEquals(2, prefs.getInt("appVersion", 0));
	}
}
