/*
 * Sends a nickname registration to the server on a background thread and parses the XML-like reply
 * with plain string searches. The reply's STATE, MESSAGE and NICKNAME tags set a success flag,
 * show an alert and store a suggested name, which callers read afterwards through the getters.
 * InitNicknameRegister resets the flag and the name before a new attempt. m_isNicknameSend keeps a
 * second request from starting while one is still in flight.
 */
package com.fensaria.utility;

import android.app.Activity;

public class NicknameRegister {
	private final static String LogTag = "NicknameRegister";
	private Activity m_activity = null;
	private static NicknameRegister g_nicknameRegister;
	private ConnectHttps m_httpsHandler;
	private boolean m_isNicknameRigsterSuccess=false;
	/**
	 * Set and cleared on worker threads and read from others, hence volatile.
	 */
	private volatile boolean m_isNicknameSend=false;
	private String m_suggestName="";

	private NicknameRegister()
	{
		m_httpsHandler=new ConnectHttps();
	}

	static public NicknameRegister GetInstance() {
		if (g_nicknameRegister == null) {
			synchronized (NicknameRegister.class) {
				if (g_nicknameRegister == null) {
					g_nicknameRegister = new NicknameRegister();
					g_nicknameRegister.Init();
				}
			}
		}
		return g_nicknameRegister;
	}

	private void Init()
	{
		 LogMgr.LogDebug(LogTag, "Init");
		 m_isNicknameRigsterSuccess=false;
		 m_suggestName="";
	}

	public void SetActivity(Activity activity) {
		m_activity = activity;
	}

	public boolean IsNicknameRigsterSuccess()
	{
		return m_isNicknameRigsterSuccess;
	}

	public String GetSuggestNickName()
	{
		return m_suggestName;
	}

	public void SendNicknameForRegister(final String lc , final String nickname, final int avatarNo)
	{
    	new Thread(new Runnable() {
			public void run() {
				// Checking and setting under the instance lock keeps two concurrent calls from
				// both sending; the second one returns at once.
				synchronized (NicknameRegister.this) {
					if(m_isNicknameSend)
						return;

					m_isNicknameSend=true;
				}

				String returnResult =m_httpsHandler.GetHttpNicknameForRegister(lc, nickname, avatarNo);

	    		// An empty reply is not parsed, so the flag and the suggested name keep their
	    		// previous values.
	    		if(returnResult.equals(""))   //伺服器當了
	    		{

	    		}
	    		else
	    		{
	    			// Each start index adds its opening tag's length, e.g. 7 for "<STATE>", so the
	    			// substring begins right after the tag.
	    			int stateLocate=returnResult.indexOf("<STATE>")+7;
	    			int stateLocateEnd=returnResult.indexOf("</STATE>");

	    			int messageLocate=returnResult.indexOf("<MESSAGE>")+9;
	    			int messageLocateEnd=returnResult.indexOf("</MESSAGE>");

	    			int nicknameLocate=returnResult.indexOf("<NICKNAME>")+10;
	    			int nicknameLocateEnd=returnResult.indexOf("</NICKNAME>");

	    			if(messageLocate>0&&messageLocateEnd>0)
	    			{
	    				// The message text, stripped of CDATA and tags, is shown with a localized
	    				// system-info title.
	    				UrlConnect.ShowAlert(GetInstance().dealTheMessage(returnResult.substring(messageLocate, messageLocateEnd)),MultiLanguage.GetInstance().GetLocalizedString("STRING_SYSTEM_INFO", "CommonResource/Locale/SystemInfo"));
	    			}

	    			if(stateLocate>0&&stateLocateEnd>0)
	    			{
	        			// Only a state of "0" sets success; other values leave the flag untouched,
	        			// and only Init clears it.
	        			if(returnResult.substring(stateLocate, stateLocateEnd).equals("0"))
	        			{
	        				m_isNicknameRigsterSuccess=true;
	        			}

	    			}
	    			else
	    			{
	    				// A reply without a usable STATE pair shows a generic alert.
	    				UrlConnect.ShowAlert("Unknown Error!",MultiLanguage.GetInstance().GetLocalizedString("STRING_SYSTEM_INFO", "CommonResource/Locale/SystemInfo"));
	    			}

	    			if(nicknameLocate>0&&nicknameLocateEnd>0)
	    			{
	    				// The suggested name is stored with a trailing space appended.
	    				m_suggestName = GetInstance().dealTheMessage(returnResult.substring(nicknameLocate, nicknameLocateEnd))+" ";
	    			}
	    		}
				// Cleared after every reply, empty or not, so the next call can send again.
				m_isNicknameSend=false;
			}
    	}).start();

	}

	/**
	 * Takes the text between "![CDATA[" and the first "]]" and strips tags from it, e.g.
	 * "<![CDATA[<b>Hi</b>]]>" gives start 1+8=9, content "<b>Hi</b>", then "<b>" and "</b>" are
	 * removed in turn, leaving "Hi".
	 */
	private String dealTheMessage(String message)
	{
		String returnMessage="";

		int messageStart=message.indexOf("![CDATA[")+8;
		int messageEnd=message.indexOf("]]");

		if(message.length()>0&&messageStart>0&&messageEnd>0)
		{
			returnMessage=message.substring(messageStart,messageEnd);

			int tagStart=returnMessage.indexOf("<");
			int tagEnd=returnMessage.indexOf(">");

			// strip HTML tags from the CDATA content
			while (tagStart>-1&&tagEnd>-1&&tagEnd>tagStart&&returnMessage.length()>tagEnd) {
				// String.replace removes every occurrence of the matched tag text, not only the
				// first one.
				returnMessage=returnMessage.replace(returnMessage.substring(tagStart,tagEnd+1), "");
				tagStart=returnMessage.indexOf("<");
				tagEnd=returnMessage.indexOf(">");
			}
			return returnMessage;
		}
		// Fixed fallback text when the message is empty or lacks the CDATA markers.
		return "資料錯誤";
	}

	public static void SendNicknameForRegisterByJava(final String lc, final String nickname, final int avatarNo)
	{
		GetInstance().SendNicknameForRegister(lc, nickname, avatarNo);
	}

	public static boolean GetIsRegisterSuccess()
	{
		return GetInstance().IsNicknameRigsterSuccess();
	}

	public static void InitNicknameRegister()
	{
		LogMgr.LogDebug(LogTag, "InitNicknameRegister");
		GetInstance().Init();
	}

	public static String GetSuggestNickNameByJava()
	{
		LogMgr.LogDebug(LogTag, "GetSuggestNickNameByJava");
		return GetInstance().GetSuggestNickName();
	}

	 private static native void nativeCallNotifyRegisterNicknameResult(boolean showError);

}
