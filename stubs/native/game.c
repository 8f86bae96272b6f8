/* Stand-in for the games' native library (libgame.so, the game's C++ in Cocos2d-x and Cocos Creator):
 * implements every `native` method of the shell.
 * Getters answer from Java system properties: game.<MethodName> (int getters parse it, default 0;
 * strings default ""), CPlusConnect.GetConfigValue(key) from game.config.<key>,
 * CPlusConnect.GetUserDefaultValue(key) from game.userdefault.<key>;
 * MultiLanguage.GetLocalizedStringWithCPlus(str, table) answers the key str itself.
 * Callbacks pass "[game] Class.method(arg1, arg2, ...)" to org.cocos2dx.lib.NativeCalls.add,
 * which prints and keeps it. The second parameter is jclass for static methods, jobject for instance
 * methods: the same C type, so jobject serves both. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static jstring prop(JNIEnv *e, const char *prefix, jstring key) {
	const char *k = key ? (*e)->GetStringUTFChars(e, key, NULL) : "";
	char *name; size_t len; FILE *f = open_memstream(&name, &len);
	fprintf(f, "game.%s%s", prefix, k); fclose(f);
	if (key) (*e)->ReleaseStringUTFChars(e, key, k);
	jclass s = (*e)->FindClass(e, "java/lang/System");
	jmethodID m = (*e)->GetStaticMethodID(e, s, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring r = (*e)->CallStaticObjectMethod(e, s, m, (*e)->NewStringUTF(e, name), (*e)->NewStringUTF(e, ""));
	free(name);
	return r;
}

static jint iprop(JNIEnv *e, const char *name) {
	jstring s = prop(e, name, NULL);
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	jint r = atoi(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}

/* types: one letter an argument, s = String, b = boolean, i = int */
static void report(JNIEnv *e, const char *what, const char *types, ...) {
	char *line; size_t len; FILE *f = open_memstream(&line, &len);
	va_list ap; va_start(ap, types);
	fprintf(f, "[game] %s(", what);
	for (const char *t = types; *t; t++) {
		if (t != types) fputs(", ", f);
		if (*t == 'i') fprintf(f, "%d", va_arg(ap, jint));
		else if (*t == 'b') fputs(va_arg(ap, int) ? "true" : "false", f);
		else {
			jstring s = va_arg(ap, jstring);
			const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : "null";
			fputs(c, f);
			if (s) (*e)->ReleaseStringUTFChars(e, s, c);
		}
	}
	va_end(ap);
	fputc(')', f); fclose(f);
	jclass c = (*e)->FindClass(e, "org/cocos2dx/lib/NativeCalls");
	if (c) (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, "add", "(Ljava/lang/String;)V"), (*e)->NewStringUTF(e, line));
	free(line);
}

#define T_s jstring
#define T_b jboolean
#define T_i jint
/* P: package after com.fensaria ("utility_", "SocialCenter_" or empty), C: class, N: method */
#define FN(R, P, C, N) JNIEXPORT R JNICALL Java_com_fensaria_##P##C##_##N
#define GS(C, N) FN(jstring, utility_, C, N)(JNIEnv *e, jobject o) { return prop(e, #N, NULL); }
#define GI(C, N) FN(jint, utility_, C, N)(JNIEnv *e, jobject o) { return iprop(e, #N); }
#define V0(P, C, N) FN(void, P, C, N)(JNIEnv *e, jobject o) { report(e, #C "." #N, ""); }
#define V1(P, C, N, x) FN(void, P, C, N)(JNIEnv *e, jobject o, T_##x a) { report(e, #C "." #N, #x, a); }
#define V2(P, C, N, x, y) FN(void, P, C, N)(JNIEnv *e, jobject o, T_##x a, T_##y b) { report(e, #C "." #N, #x #y, a, b); }
#define V3(P, C, N, x, y, z) FN(void, P, C, N)(JNIEnv *e, jobject o, T_##x a, T_##y b, T_##z c) { report(e, #C "." #N, #x #y #z, a, b, c); }

V2(utility_, UrlConnect, SetIsAutoLoginFromLobby, s, s)
GS(UrlConnect, GetEnvironmentStr)
V2(utility_, UrlConnect, ShowAlert, s, s)
V1(utility_, UrlConnect, SetLoginAccount, s)
V0(utility_, UrlConnect, ClickBackButton)
V0(utility_, UrlConnect, CallExitGame)
V0(utility_, UrlConnect, ForceLogout)
V1(utility_, UrlConnect, ShowMessage, s)

V2(utility_, LineLoginController, getLineLoginaccessToken, b, s)
V1(utility_, NicknameRegister, nativeCallNotifyRegisterNicknameResult, b)
V2(utility_, CacheFile, nativeCallGetImageLocation, s, s)
V1(utility_, PushNotifications, PushNotificationClick, s)

GS(GameConfig, GetIAPPostUrl)
GS(GameConfig, GetIAPCheckPostUrl)
GS(GameConfig, GetFacebookRegisterUrl)
GS(GameConfig, GetFacebookRegisterCountUrl)
GS(GameConfig, GetRegisterUrl)
GS(GameConfig, GetNickNameRegisterUrl)
GS(GameConfig, GetNickNameRefererUrl)
GS(GameConfig, GetBannerAdIdentifier)
GS(GameConfig, GetBannerAdIdentifierEn)
GS(GameConfig, GetBannerAdNewsIdentifier)
GS(GameConfig, GetBannerAdNewsIdentifierEn)
GS(GameConfig, GetFacebookAppId)
GS(GameConfig, GetBundleIdentifier)
GI(GameConfig, GetGameKind)
GI(GameConfig, GetClientType)

GI(DefaultConfig, GetSystemEnvironment)
GS(DefaultConfig, GetGtBoardContentUrl)
GS(DefaultConfig, GetGtBoardAdUrl)
GS(DefaultConfig, GetFacebookLoginUrl)
GS(DefaultConfig, GetCdnConfigDomain)
GS(DefaultConfig, GetGtConfigUrl)
GS(DefaultConfig, GetGameConfigUrl)

V1(utility_, UserPictureChangerAvatar, picSavedCallBack, s)
V0(utility_, UserPictureChangerAvatar, cancelCapturePic)
V0(utility_, UserPictureChangerAvatar, onCancelPickImage)
V3(utility_, UserPictureChangerAvatar, onImagePick, s, i, i)
V1(utility_, UserPictureChangerAvatar, onAddPhotoToAlbumResut, b)
V1(utility_, UserPictureChangerAvatar, onShareResut, b)

FN(jstring, utility_, MultiLanguage, GetLocalizedStringWithCPlus)(JNIEnv *e, jobject o, jstring str, jstring table) { return str; }

V0(utility_, GameAppBase, NewPlayerOutFlowFromOnStart)
V1(utility_, GameAppBase, JavaCallCHaveAdReturn, b)
V0(utility_, GameAppBase, JavaCallConRewardedVideoAdLoaded)
V0(utility_, GameAppBase, JavaCallConRewardedVideoAdOpened)
V0(utility_, GameAppBase, JavaCallConRewardedVideoStarted)
V1(utility_, GameAppBase, JavaCallConRewarded, i)
V0(utility_, GameAppBase, JavaCallConRewardedVideoAdLeftApplication)
V0(utility_, GameAppBase, JavaCallConRewardedVideoAdClosed)
V0(utility_, GameAppBase, JavaCallConRewardedVideoAdFailedToLoad)
V1(utility_, GameAppBase, JavaCallOnResumeGoToFriendTheme, i)

V1(utility_, CPlusConnect, RegisterSuccess, s)
V0(utility_, CPlusConnect, RegisterCancel)
V1(utility_, CPlusConnect, LoadPayWebWithUrl, s)
V2(utility_, CPlusConnect, PostPayWebData, s, s)
V1(utility_, CPlusConnect, SetNetWorkState, b)
FN(jstring, utility_, CPlusConnect, GetConfigValue)(JNIEnv *e, jobject o, jstring key) { return prop(e, "config.", key); }
FN(jstring, utility_, CPlusConnect, GetUserDefaultValue)(JNIEnv *e, jobject o, jstring key) { return prop(e, "userdefault.", key); }
V0(utility_, CPlusConnect, ClickBackBtn)

V1(SocialCenter_, Yahoo, LoginFinish, s)
V1(SocialCenter_, Yahoo, SetConnectionState, i)

FN(void, , StoreKit, nativeOnPurchaseSuccess)(JNIEnv *e, jclass c, jstring id, jstring token, jboolean restore, jstring json, jstring sig, jboolean subs) {
	report(e, "StoreKit.nativeOnPurchaseSuccess", "ssbssb", id, token, restore, json, sig, subs);
}
