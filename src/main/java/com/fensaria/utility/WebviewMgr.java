/*
 * Runs one app-wide WebView overlay with a close button on top of an Android activity, for callers
 * that drive it through static wrappers. SetActivity must run first: it stores the activity, adds
 * a web layer and a button layer to the content view, and builds the WebView and close button
 * once. LoadWeb, ShowWebView, HideWebView and LoadUrlAndPostData post their work to the UI thread,
 * and all of them share the static web and m_activity fields. Files the page asks for come back
 * through onActivityResult, which passes the chosen Uri to whichever pending callback matches the
 * API level.
 */
package com.fensaria.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EncodingUtils;

public class WebviewMgr {
	private RelativeLayout m_webviewLayer = null;
	private RelativeLayout m_buttonviewLayer = null;
	/**
	 * Static, so the activity and WebView outlive any one call and are shared by the static
	 * wrappers below.
	 */
	private static Activity   m_activity  = null;
	private static WebView    web         = null;
	private ImageView   closeButton       = null;
	private final static String LogTag = "WebviewMgr";
	
	/**
	 * The pending chooser callback on older WebViews; while it is non-null, further legacy chooser
	 * requests are ignored.
	 */
	private ValueCallback<Uri>   mUploadMessage = null;
    /**
     * The pending chooser callback on API 21+; it is overwritten by each new request and cleared
     * once a result is delivered.
     */
    private ValueCallback<Uri[]> uploadMessage = null;
    /**
     * Request code matched in onActivityResult to tell the file chooser's result apart from others
     * the activity receives.
     */
    private final static int FILECHOOSER_REQUESTCODE = 0x2D320;
	
	private WebviewMgr(){}
	
	private static WebviewMgr g_webviewMgr = null;

	/**
	 * Lazily builds the one instance; the second null check inside the lock stops two threads that
	 * both saw null from creating two.
	 */
	public static WebviewMgr GetInstance()
	{
		if(g_webviewMgr == null)
		{
			synchronized (WebviewMgr.class)
			{
				if(g_webviewMgr == null)
				{
					g_webviewMgr = new WebviewMgr();
					g_webviewMgr.Init();
				}
			}
		}
		return g_webviewMgr;
	}
	private void Init()
	{
		
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	public void SetActivity(Activity activity)
	{
		// Later calls only replace m_activity; the layers and WebView built below stay in the
		// activity they were first created in.
		m_activity = activity;
			
		//插件创建一个showwebview的layout专属区域
		if(m_webviewLayer == null)
		{
			m_webviewLayer = new RelativeLayout(m_activity);
			RelativeLayout.LayoutParams pWebViewSetting = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			pWebViewSetting.leftMargin = 0;
			pWebViewSetting.topMargin = 0;
			m_activity.addContentView(m_webviewLayer, pWebViewSetting);
			
			// The params object is changed after the first addContentView so that the button layer
			// fills the screen, with its children pushed to the right edge.
			pWebViewSetting.height      = RelativeLayout.LayoutParams.MATCH_PARENT;
			pWebViewSetting.width       = RelativeLayout.LayoutParams.MATCH_PARENT;
			
			m_buttonviewLayer = new RelativeLayout(m_activity);
			m_buttonviewLayer.setLayoutParams(pWebViewSetting);
			m_buttonviewLayer.setHorizontalGravity(android.view.Gravity.RIGHT);
			m_activity.addContentView(m_buttonviewLayer,pWebViewSetting);
		}
        // Because web is static, the WebView and close button are built at most once per process.
        if(web == null)
		{
			closeButton = new ImageView(m_activity);
			closeButton.setVisibility(View.INVISIBLE);
			AssetManager am = m_activity.getAssets();  
	        Bitmap image;
			// If the asset can't be opened the trace is printed and the button stays without an
			// image, but it still closes the view when touched.
			try (InputStream in = am.open("CommonResource/Activity/ActivityPanel_CloseBtn_Push.png")) {
				image = BitmapFactory.decodeStream(in);
				closeButton.setImageBitmap(image);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			// A fixed 100 by 100 pixel size, not scaled by screen density.
			RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(100,100);
			closeButton.setLayoutParams(buttonParam); 
			
			closeButton.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event)
				{
					if(v.equals(closeButton))
					{
						// Any touch event, not only a completed tap, triggers HideWebView;
						// returning false leaves the event unconsumed.
						HideWebView();	
					}
					
					return false;
				}});
			
			m_buttonviewLayer.addView(closeButton);
			
			web = new WebView(m_activity); 
			m_webviewLayer.addView(web);
			
			web.setWebViewClient(new MyWebViewClient());  
			web.setWebChromeClient(new WebChromeClient()  
			{  
				// These openFileChooser overloads override nothing; older WebViews find and call
				// them by signature, which is why they are kept despite looking unused.
				@SuppressWarnings("unused")
				public void openFileChooser(ValueCallback<Uri> uploadMsg)
				{  
					openFileChooser(uploadMsg, "");  
				}  
			  
				public void openFileChooser(ValueCallback<Uri> uploadMsg,  
				String acceptType)
				{  
					if (mUploadMessage != null)
					{  
						return;  
					}  
					mUploadMessage = uploadMsg;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
					intent.addCategory(Intent.CATEGORY_OPENABLE);  
					// The legacy path always asks for images, whatever acceptType the page passed.
					intent.setType("image/*");  
					m_activity.startActivityForResult(Intent.createChooser(intent, "choose image"), FILECHOOSER_REQUESTCODE);  
				}  
			  
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
				{  
					openFileChooser(uploadMsg, acceptType);  
				}

				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams) 
				{
					uploadMessage = filePathCallback;
					Intent intent = fileChooserParams.createIntent();
					try {
						// Returning true tells the WebView a result will come later through
						// onActivityResult; on false it cancels the request itself.
						m_activity.startActivityForResult(intent, FILECHOOSER_REQUESTCODE);
						return true;
					}
					catch (ActivityNotFoundException e)
					{
						uploadMessage = null;
					}
					return false;
				}  
			});
			
			web.getSettings().setJavaScriptEnabled(true);
			// Leaves the WebView visible but sized 0 by 0, so IsShowWebWithJava reports false
			// until a caller gives it a size.
			ShowWebView(0,0,0,0);
			//disable long clicks on the web view
			web.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
				   // Consuming the long click stops the WebView's own long-press handling, such as
				   // text selection.
				   return true;
				}
			});
			// Exposes the JavaScriptInterface object to page scripts under the global name hippo.
			web.addJavascriptInterface(new JavaScriptInterface(m_activity), "hippo");  
		}
	}
	
	public static void SetJavaScript(final String fun) {
	}
	
    public void LoadSMS(final String phoneNumber,final String message){
        // Opens the messaging app with the number and body filled in; unlike the other methods
        // this runs on the caller's thread.
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("sms:" + phoneNumber));
        intent.putExtra("sms_body", message);
        m_activity.startActivity(intent); 
    }
    
    public void LoadWeb(final String url, final boolean isNeedScroll, final boolean fullScreen){
    	
    	m_activity.runOnUiThread(new Runnable()  
    	{  
            public void run()  
            {
            	if(url.indexOf(".jpg") != -1 || url.indexOf(".png") != -1 ||url.indexOf(".gif") != -1 )
            	{
            		StringBuffer html = new StringBuffer();
            		html.append("<html>");
            		html.append("<body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
            		// htmlEncode escapes quotes and angle brackets in the URL so it stays inside
            		// the src attribute; width 100% scales the image to the view's width.
            		html.append("<img id=\"resizeImage\" src=\"" + TextUtils.htmlEncode(url) + "\" width=\"100%\" alt=\"\" align=\"middle\" />");
            		html.append("</body>");
            		html.append("</html>");
            		// Using the image URL as base URL makes relative references resolve against
            		// the image's own location.
            		web.loadDataWithBaseURL(url, html.toString(), "text/html", "utf-8", null);
            	}
    			else
        		{
        			web.getSettings().setJavaScriptEnabled(true);  
        			web.loadUrl(url);
        		}
    			// isNeedScroll switches scroll bars and zoom together, so a page shown without
    			// scrolling also can't be zoomed.
    			web.setVerticalScrollBarEnabled(isNeedScroll);
    			web.setHorizontalScrollBarEnabled(isNeedScroll);
    			web.getSettings().setBuiltInZoomControls(isNeedScroll);
    			web.getSettings().setSupportZoom(isNeedScroll);
    			if(true == fullScreen)
    			{
    				RelativeLayout.LayoutParams pGameWebLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    				// Full screen replaces any size set by ShowWebView; the close button is only
    				// shown in this mode.
    				web.setLayoutParams(pGameWebLayout);
    				closeButton.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				closeButton.setVisibility(View.INVISIBLE);
    			}
            } 
        });
    }
    
    public void ShowWebView(final int x, final int y, final int width, final int height)
    {
    	m_activity.runOnUiThread(new Runnable()  
    	{  
            public void run()  
            {
            	web.setVisibility(View.VISIBLE);

    	        // Width and height are raw layout values in pixels, so passing 0,0 hides the view
    	        // in effect while it stays VISIBLE.
    	        RelativeLayout.LayoutParams pWebViewSetting = new RelativeLayout.LayoutParams(width,height);
    	        pWebViewSetting.leftMargin = x;
    	        pWebViewSetting.topMargin  = y;
    	        
    	        m_webviewLayer.updateViewLayout(web, pWebViewSetting);
      
            }
        });
	}
    
    public void HideWebView()
    {
    	m_activity.runOnUiThread(new Runnable()  
    	{  
            public void run()  
            {
            	// Turning JavaScript off and loading about:blank stops the current page from
            	// running; LoadWeb turns JavaScript back on for normal URLs.
            	web.getSettings().setJavaScriptEnabled(false);  
            	web.loadUrl("about:blank"); 
            	web.freeMemory();
            	// Called from inside the UI runnable, it posts again rather than resizing
            	// immediately, so the zero size lands on a later UI pass.
            	ShowWebView(0,0,0,0);
            	closeButton.setVisibility(View.INVISIBLE);
            }
        });
	}
    
    public void OpenSclaeFit(final int fitMode)
    {
	}
    
    public void LoadUrlAndPostData(final String url, final String data) throws ClientProtocolException, IOException 
    {
    	m_activity.runOnUiThread(new Runnable()  
    	{  
            public void run()  
            {
            	web.postUrl(url, EncodingUtils.getBytes(data, "BASE64"));	
            }
        });
    }
    
    public void clearCookie()
    {
          // Removes cookies for every site the app's WebViews use, not only pages shown here.
          CookieManager.getInstance().removeAllCookie();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		// Each branch serves only the callback its API level fills: uploadMessage from
		// onShowFileChooser on 21+, mUploadMessage from the legacy overloads on 19 and below; API
		// 20 takes neither branch.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
		    if (requestCode == FILECHOOSER_REQUESTCODE && null != uploadMessage)
		    {  
		        Uri[] result = null;
		        if (resultCode == Activity.RESULT_OK)
			    {  
		            if (intent != null)  
			        {  
			            String dataString = intent.getDataString();
			            // A null result, from a cancel or a missing data string, still has to be
			            // delivered so the page's file input can be used again.
			            if (dataString != null) result = new Uri[]{ Uri.parse(dataString) };  
			        }  
		        }  
		        uploadMessage.onReceiveValue(result);  
		        uploadMessage = null;  
		    }
		}
	    else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
	    {
	    	if (requestCode == FILECHOOSER_REQUESTCODE && null != mUploadMessage)
	    	{  
	    		Uri result = null;
	    		if (null == intent || resultCode != Activity.RESULT_OK) 
	    		{  
	    			  result = null;  
	    		}  
	    		else 
	    		{  
	    			  result = intent.getData();  
	    		}  
	    		mUploadMessage.onReceiveValue(result);  
	    		// Cleared after delivery so the next legacy chooser request is no longer ignored.
	    		mUploadMessage = null;  
	    	}
	    }
    }
    
    /**
     * The *WithJava statics let callers that hold no instance reach the singleton; this one always
     * shows a non-full-screen page.
     */
    public static void LoadWebWithJava(final String url, final boolean isNeedScroll){
    	GetInstance().LoadWeb(url, isNeedScroll, false);
    }
    
    public static void ShowWebViewWithJava(final int x, final int y, final int width, final int height){
    	GetInstance().ShowWebView(x, y, width, height);	
    }
    
    public static void LoadWebWithJavaFullScreen(final String url)
    {
	    GetInstance().LoadWeb(url, false, true);
    }
    
	
    public static void HideWebViewWithJava(){
    	GetInstance().HideWebView();
    }
    
    public static void LoadUrlWithJava(final int type,String url)
    {
    	LogMgr.LogDebug(LogTag, "No Use");
    }
    
    public static void LoadUrlAndPostDataWithJava(String url, String data)
    {
		try {
			GetInstance().LoadUrlAndPostData(url, data);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static void OpenSclaeFitWithJava(final int fitMode){
    	GetInstance().OpenSclaeFit(fitMode);
    }
    
    public static void clearCookieWithJava(){
    	GetInstance().clearCookie();
    }
    
    public static boolean IsShowWebWithJava()
    {
    	// Returns false before SetActivity has built the WebView.
    	if(null == web)
    	{
    		return false;
    	}
    	// Measured height reflects the last layout pass, so after ShowWebView(0,0,0,0) or
    	// HideWebView it reads 0 and the method returns false.
    	int height = web.getMeasuredHeight();
    	if(height > 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

}
