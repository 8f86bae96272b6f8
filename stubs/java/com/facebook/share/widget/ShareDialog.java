// Stand-in for the Facebook SDK's ShareDialog: share service, not available here.
// The stand-in dialog can show every kind of content; what it is shown is kept in SHOWN as {content, mode}.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
	public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

	public static final List<Object[]> SHOWN = Collections.synchronizedList(new ArrayList<>());

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void show(ShareContent content, Mode mode) {
		SHOWN.add(new Object[] {content, mode});
	}
}
