/*
 * Builds JSON HTTP requests and adds them to the shared Volley queue. Every request carries the
 * device ID under the key "sn", and uses a 20-second timeout with Volley's default retry count and
 * backoff. GET variants put "sn" into the query string. POST variants send either a JSON body
 * through HiJsonObjectRequest or form fields through NormalPostRequest. postObject first flattens
 * nested maps and lists into bracketed keys. File downloads run a DownloadTask on a separate
 * thread.
 */
package cc.privarel.travel.request;

import android.util.Log;

import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.util.URLHelper;
import cc.privarel.travel.util.URLProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.srain.cube.update.DownLoadListener;
import in.srain.cube.update.DownloadTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VolleyRequestManager {
	
	/**
	 * Initial timeout in milliseconds, passed to every DefaultRetryPolicy below; retry count and
	 * backoff multiplier stay at Volley's defaults.
	 */
	private static int TIME_OUT = 20*1000;
	private static VolleyRequestManager volley;
	
	/**
	 * Lazily creates the one shared instance with double-checked locking; once the instance
	 * exists, the outer null test skips the lock.
	 */
	public static VolleyRequestManager getInstance() {
		if(volley == null) {
			synchronized(VolleyRequestManager.class) {
				if(volley == null) {
					volley = new VolleyRequestManager();
				}
			}
		}
		return volley;
	}
	
	/**
	 * The device ID is joined with "&" when the URL already has a query string and with "?"
	 * otherwise, so "a/b?x=1" becomes "a/b?x=1&sn=<id>". The request runs asynchronously and
	 * reports only through the two listeners.
	 */
	public void get(boolean useCache, String url, Listener<JSONObject> responseListener, ErrorListener errorListener) {
		String urlin="";
		if(url.contains("?")) {
			urlin = url+"&sn="+StringUtil.getDeviceID()+"";
		} else {
			urlin = url+"?sn="+StringUtil.getDeviceID()+"";
		}
		
		HiJsonObjectRequest request = new HiJsonObjectRequest(urlin,responseListener,errorListener);
		request.setShouldCache(useCache);
		
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Builds the URL the same way as the four-argument get; errors are only logged under
	 * "requestError".
	 */
	public void get(boolean useCache, String url, Listener<JSONObject> responseListener) {
		String urlin="";
		if(url.contains("?")) {
			urlin = url+"&sn="+StringUtil.getDeviceID()+"";
		} else {
			urlin = url+"?sn="+StringUtil.getDeviceID()+"";
		}
		
		HiJsonObjectRequest request = new HiJsonObjectRequest(urlin,responseListener, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("requestError", error.toString());
			}
		});
		request.setShouldCache(useCache);
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Puts "sn" into the caller's map, so the map must be mutable and still holds that entry
	 * afterwards; URLHelper.createUrl builds the query from the whole map.
	 */
	public void get(boolean useCache, String baseUrl, Map<String,String> extraParams, Listener<JSONObject> responseListener) { 
		extraParams.put("sn", StringUtil.getDeviceID());
		String urlin = URLHelper.createUrl(baseUrl,extraParams);
		HiJsonObjectRequest request = new HiJsonObjectRequest(urlin, responseListener, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("requestError", error.toString());
			}
		});
		request.setShouldCache(useCache);
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The same as the three-argument get, except it uses Volley's own JsonObjectRequest instead of
	 * HiJsonObjectRequest.
	 */
	public void getNoJson(boolean useCache, String url, Listener<JSONObject> responseListener) {
		String urlin="";
		if(url.contains("?")) {
			urlin = url+"&sn="+StringUtil.getDeviceID()+"";
		} else {
			urlin = url+"?sn="+StringUtil.getDeviceID()+"";
		}
		
		JsonObjectRequest request = new JsonObjectRequest(urlin,responseListener, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("requestError", error.toString());
			}
		});
		request.setShouldCache(useCache);
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Adds "sn" to the caller's map and sends the map as a JSON body by POST; POST responses are
	 * never cached.
	 */
	public void post(String url, Map extraParams, Listener<JSONObject> responseListener, ErrorListener errorListener) {
		extraParams.put("sn", StringUtil.getDeviceID());
		JSONObject jsonObject = new JSONObject(extraParams);
		HiJsonObjectRequest request = new HiJsonObjectRequest(Request.Method.POST, url, jsonObject,responseListener, errorListener);
		request.setShouldCache(false);
		
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * Delegates to the four-argument postForm, with a listener that logs errors at debug level
	 * under "post_err".
	 */
	public void postForm(String url, Map<String, String> extraParams, Listener<JSONObject> responseListener){
		postForm(url, extraParams, responseListener, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("post_err",error.toString());
			}
		});
	}

	/**
	 * The same form-style post, with the caller's own error listener.
	 */
	public void postForm(String url, Map<String, String> extraParams, Listener<JSONObject> responseListener, ErrorListener errorListener){
		// The flat string map, with "sn" added, is handed to NormalPostRequest unchanged as form
		// fields.
		extraParams.put("sn", StringUtil.getDeviceID());
		Request<JSONObject> request = new NormalPostRequest(url, responseListener, errorListener, extraParams);
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}
	/**
	 * Sends a JSON-body POST like the four-argument post, but errors are only logged.
	 */
	public void post(String url, Map<String, String> extraParams, Listener<JSONObject> responseListener) {
		extraParams.put("sn", StringUtil.getDeviceID());
		JSONObject jsonObject = new JSONObject(extraParams);
		HiJsonObjectRequest request = new HiJsonObjectRequest(Request.Method.POST, url, jsonObject,responseListener, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("requestError", error.toString());
			}
		});
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
		
	}

	
	/**
	 * Flattens nested maps and lists in the parameters into bracketed keys. It then adds
	 * URLProvider's default parameters, which replace any flattened entry with the same key.
	 */
	public void postObject(final String url, final Map extraParams, Listener<JSONObject> responseListener) {
		extraParams.put("sn", StringUtil.getDeviceID());
		Map<String,String> in = convertPara2RequestData(extraParams,"");
		in.putAll(URLProvider.getDefaultParameters(true));
		Request<JSONObject> request = new NormalPostRequest(url, responseListener, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("post_err",error.toString());
			}
		}, in);
		
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyUtil.getRequestQueue().add(request);
	}
	
		/**
		 * Behaves like the three-argument postObject, but failures go to the caller's error
		 * listener.
		 */
		public void postObject(String url, Map extraParams, Listener<JSONObject> responseListener, ErrorListener errorListener) {
			extraParams.put("sn", StringUtil.getDeviceID());
			Map<String,String> in = convertPara2RequestData(extraParams,"");
			in.putAll(URLProvider.getDefaultParameters(true));
			Request<JSONObject> request = new NormalPostRequest(url, responseListener, errorListener, in);
			request.setShouldCache(false);
			request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			VolleyUtil.getRequestQueue().add(request);
		}
/*
 * 把一个Map转换成php能接收的request请求格式
 */
private static Map<String,String> convertPara2RequestData(Map paraMap,String keyPrefix){
	// A null map gives null; recursion never passes null, because only values that are a Map or
	// List recurse.
	Map requestDataMap = null;
	if(paraMap==null){
		return requestDataMap;
	}
	requestDataMap = new HashMap();
	for(Object key:paraMap.keySet()){
		if(key==null){
			continue;
		}
		// Top-level keys stay bare, while nested keys are bracketed after the prefix: key "b"
		// under prefix "a" becomes "a[b]".
		String requestKey = keyPrefix.length()==0 ? key.toString():keyPrefix+"["+key.toString()+"]";
		if(paraMap.get(key) instanceof Map){
			requestDataMap.putAll(convertPara2RequestData((Map)paraMap.get(key),requestKey));
		}else if(paraMap.get(key) instanceof List){
			for(int i=0;i<((Collection) paraMap.get(key)).size();i++){
				Object vv = ((List)paraMap.get(key)).get(i);
				if(vv instanceof Map){
					requestDataMap.putAll(convertPara2RequestData((Map)((List)paraMap.get(key)).get(i),requestKey+"["+i+"]"));
				}else{
					Map<String,Object> tmpMap = new HashMap();
					tmpMap.put(""+i, vv);
					requestDataMap.putAll(convertPara2RequestData(tmpMap,requestKey));
				}
			}
		}else{
			// A null value becomes an empty string and any other value uses toString, so 2 becomes
			// "2"; null keys were skipped above.
			requestDataMap.put(requestKey,paraMap.get(key)!=null?paraMap.get(key).toString():"");
		}
	}
	return requestDataMap;
}
	
	
	/**
	 * Returns at once; the download runs on a new thread and reports through the listener.
	 */
	public void downloadFile(DownLoadListener listener, String url, String filename) {
		new DownloadFileThread(listener, url, filename).start();
	}
	
	private class DownloadFileThread extends Thread {
		
		private DownLoadListener listener;
		private String url;
		private String filename;
		
		public DownloadFileThread(DownLoadListener l, String url, String filename) {
			this.listener = l;
			this.url = url;
			this.filename = filename;
		}
		
		@Override
		public void run() {
			DownloadTask downloadTask = new DownloadTask(listener, url, filename);
			// run() is called directly, so the task executes on this worker thread rather than
			// starting yet another one.
			downloadTask.run();
		}
		
	}
}
