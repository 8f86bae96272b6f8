// Stand-in for the Facebook SDK's GraphRequest: Graph API service, not available here.
// "me" answers {id, name}: id is the token's user id, name the system property facebook.name; no token -> null.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> {
			JSONObject me = token == null ? null
					: new JSONObject(Map.of("id", token.getUserId(), "name", System.getProperty("facebook.name", "")));
			callback.onCompleted(me, new GraphResponse(me));
		});
	}
}
