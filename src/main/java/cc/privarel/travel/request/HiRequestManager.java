/*
 * Builds and sends the app's HTTP requests: plain GETs, cached GETs, form POSTs and cached POSTs.
 * Each fills a HiSimpleRequest or HiCacheRequest with URL, query or post data and a handler that
 * forwards results to the caller's RequestJsonHandler. Both request classes call back into the
 * singleton's prepareRequest before sending, so that hook sees every request made here. POST
 * bodies and cached GETs with parameters also get URLProvider's default parameters; downloadFile
 * runs a DownloadTask on a new thread.
 */
package cc.privarel.travel.request;

import cc.privarel.travel.util.HTLog;
import cc.privarel.travel.util.Md5Helper;
import cc.privarel.travel.util.URLProvider;

import in.srain.cube.request.CacheAbleRequest;
import in.srain.cube.request.CacheAbleRequestDefaultHandler;
import in.srain.cube.request.FailData;
import in.srain.cube.request.JsonData;
import in.srain.cube.request.RequestBase;
import in.srain.cube.request.RequestData;
import in.srain.cube.request.RequestHandler;
import in.srain.cube.request.RequestJsonHandler;
import in.srain.cube.request.SimpleRequest;
import in.srain.cube.update.DownLoadListener;
import in.srain.cube.update.DownloadTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 对 Android-Cube 的请求进行封装
 *
 */
public class HiRequestManager {

	private static HiRequestManager sInstance;
	private static int count = 0;
	
	/**
	 * Creates the single instance on first call; the static request methods don't use it, only the
	 * prepareRequest hook and downloadFile do.
	 */
	public static HiRequestManager getInstance() {
		if (sInstance == null) {
			sInstance = new HiRequestManager();
		}
		return sInstance;
	}

	/**
	 * Called by HiSimpleRequest and HiCacheRequest before the library's own preparation; with an
	 * empty body it leaves each request unchanged.
	 */
	public void prepareRequest(RequestBase request) {
	}

    public static void get(final boolean useCache, final String url, final RequestJsonHandler handler) {
        get(useCache, url, null, handler);
    }

    /**
     * useCache picks getUseCache (cached, default parameters added when parameters is non-null) or
     * the uncached get (only the given parameters).
     */
    public static void get(final boolean useCache, final String url, Map<String, ?> parameters, final RequestJsonHandler handler) {
        if (useCache) {
            getUseCache(url, parameters, handler);
        } else {
            get(url, parameters, handler);
        }
    }

	public static void get(final String url, final RequestJsonHandler handler) {
        get(url, null, handler);
    }

	public static void get(final String url, Map<String, ?> parameters, final RequestJsonHandler handler) {
		// Passes data through unchanged and logs before forwarding both failure and success to the
		// caller's handler.
		RequestHandler<JsonData> requestHandler = new RequestHandler<JsonData>() {
			@Override
			public JsonData processOriginData(JsonData jsonData) {
				return jsonData;
			}
			@Override
			public void onRequestFail(FailData failData) {
				HTLog.d("hi-request", "onRequestFail");
				handler.onRequestFail(failData);
			}
			@Override
			public void onRequestFinish(JsonData data) {
				HTLog.d("hi-request", "onRequestFinish: %s", data);
				handler.onRequestFinish(data);
			}
		};
		SimpleRequest<JsonData> request = new HiSimpleRequest<>(requestHandler);
		RequestData requestData = request.getRequestData();
		requestData.setRequestUrl(url);
		// A null map sends the URL as is; no default parameters are added on this path.
		if (parameters != null) {
			requestData.addQueryData(parameters);
		}
		request.send();
	}

	/**
	 * The raw handler is used directly, with no logging or JSON wrapper, and the request is typed
	 * to String.
	 */
	public static void getNoJson(final String url, Map<String, ?> parameters, final RequestHandler handler) {
		SimpleRequest<String> request = new HiSimpleRequest<>(handler);
		RequestData requestData = request.getRequestData();
		requestData.setRequestUrl(url);
		if (parameters != null) {
			requestData.addQueryData(parameters);
		}
		request.send();
	}

	public static void getUseCache(final String url, final RequestJsonHandler handler) {
        getUseCache(url, null, handler);
    }

	public static void getUseCache(final String url, Map<String, ?> parameters, final RequestJsonHandler handler) {
		CacheAbleRequestDefaultHandler<JsonData> requestHandler = new CacheAbleRequestDefaultHandler<JsonData>() {
			@Override
			public JsonData processOriginData(JsonData jsonData) {
				HTLog.d("debug", "数据预处理");
				return jsonData;
			}
			@Override
			public void onRequestFinish(JsonData jsonData) {
				HTLog.d("debug", "数据重新请求完成");
			}

			@Override
			public void onCacheAbleRequestFinish(JsonData jsondata, CacheAbleRequest.ResultType resultType, boolean b) {
				HTLog.d("debug", "缓存加载完成");
				handler.onRequestFinish(jsondata);
			}

			@Override
			public void onCacheData(JsonData data, boolean outDate) {
				super.onCacheData(data, outDate);
				HTLog.d("debug", "缓存请求完成");
			}
		};
		HiCacheRequest<JsonData> request = new HiCacheRequest<>(requestHandler);
        request.setTimeout(1000);
        // The key is the MD5 of the URL followed by the map's toString, e.g. url "u" with {a=1}
        // hashes "u{a=1}"; a null map hashes the URL alone. Default parameters added below are not
        // part of the key.
        String cacheKey = Md5Helper.getMD5(url + (parameters != null ? parameters.toString() : ""));
		request.setCacheTime(1800000).setCacheKey(cacheKey);
		request.getRequestData().setRequestUrl(url);
        // Default parameters are appended only when the caller passed a map.
        if (parameters != null) {
            request.getRequestData().addQueryData(parameters);
            request.getRequestData().addQueryData(URLProvider.getDefaultParameters(true));
        }
		request.send();
	}

	public static void post(Map postData, final String url, final RequestJsonHandler handler) {
		RequestHandler<JsonData> requestHandler = new RequestHandler<JsonData>() {
			@Override
			public JsonData processOriginData(JsonData jsonData) {
				return jsonData;
			}
			@Override
			public void onRequestFail(FailData failData) {
				HTLog.d("hi-request", "onRequestFail");
				handler.onRequestFail(failData);
			}
			@Override
			public void onRequestFinish(JsonData data) {
				HTLog.d("hi-request", "onRequestFinish: %s", data);
				handler.onRequestFinish(data);
			}
		};
		SimpleRequest<JsonData> request = new HiSimpleRequest<>(requestHandler);
		RequestData requestData = request.getRequestData();
		requestData.setRequestUrl(url);
		requestData.usePost(true);
		// Nested maps and lists are flattened to bracket keys before the default parameters are
		// added.
		requestData.addPostData(convertPara2RequestData(postData, ""));
        requestData.addPostData(URLProvider.getDefaultParameters(true));
		request.send();
	}

    public static void post(Map postData, final String url, final String cacheKey, final RequestJsonHandler handler) {
        CacheAbleRequestDefaultHandler<JsonData> requestHandler = new CacheAbleRequestDefaultHandler<JsonData>() {
            @Override
            public JsonData processOriginData(JsonData jsonData) {
                HTLog.d("debug", "数据预处理");
                return jsonData;
            }
            @Override
            public void onRequestFinish(JsonData jsonData) {
                HTLog.d("debug", "数据重新请求完成");
            }

            @Override
            public void onCacheAbleRequestFinish(JsonData jsonData, CacheAbleRequest.ResultType resultType, boolean b) {
                HTLog.d("debug", "缓存加载完成");
                handler.onRequestFinish(jsonData);
            }

            @Override
            public void onCacheData(JsonData jsonData, boolean b) {
                super.onCacheData(jsonData, b);
                HTLog.d("debug", "缓存请求完成");
            }
        };
        HiCacheRequest<JsonData> request = new HiCacheRequest<>(requestHandler);
        request.setTimeout(1000);
        // The caller supplies the cache key, and the cache time is far shorter than getUseCache's.
        request.setCacheTime(30).setCacheKey(cacheKey);
        RequestData requestData = request.getRequestData();
        requestData.setRequestUrl(url);
        requestData.usePost(true);

        // Entries go in flat through toString, so nested maps and lists are not expanded here as
        // they are in the uncached post.
        Iterator iter = postData.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            requestData.addPostData(entry.getKey().toString(), entry.getValue().toString());
        }

        requestData.addPostData(URLProvider.getDefaultParameters(true));
        request.send();
    }

	/**
	 * Flattens a nested map into form fields with bracket keys. For {user={name=a}, ids=[1,2],
	 * tags=[{k=v}]} the result is user[name]=a, ids[0]=1, ids[1]=2, tags[0][k]=v. keyPrefix is
	 * empty at the top level; nulls become empty strings, other values use toString, and a later
	 * key that flattens to the same name overwrites the earlier one.
	 */
	private static Map<String, String> convertPara2RequestData(Map paraMap, String keyPrefix) {
		Map<String, String> requestDataMap = new HashMap<>();
		for (Object key : paraMap.keySet()) {
			String requestKey;
			if (keyPrefix.isEmpty()) {
				requestKey = key.toString();
			} else {
				requestKey = keyPrefix + "[" + key.toString() + "]";
			}
			if (paraMap.get(key) instanceof Map) {
				requestDataMap.putAll(convertPara2RequestData((Map) paraMap.get(key), requestKey));
			} else if (paraMap.get(key) instanceof List) {
				for (int i = 0; i < ((List) paraMap.get(key)).size(); i++) {
					Object item = ((List) paraMap.get(key)).get(i);
					if (item instanceof Map) {
						requestDataMap.putAll(convertPara2RequestData((Map) item, requestKey + "[" + i + "]"));
					} else {
						requestDataMap.put(requestKey + "[" + i + "]", item != null ? item.toString() : "");
					}
				}
			} else {
				requestDataMap.put(requestKey, paraMap.get(key) != null ? paraMap.get(key).toString() : "");
			}
		}
		return requestDataMap;
	}

	/**
	 * 在新线程中下载文件
	 */
	public void downloadFile(DownLoadListener listener, String url, String filename) {
		// Returns at once; the DownloadTask runs on the new thread.
		new DownloadFileThread(listener, url, filename).start();
	}

	private class DownloadFileThread extends Thread {
		private DownLoadListener listener;
		private String url;
		private String filename;

		public DownloadFileThread(DownLoadListener listener, String url, String filename) {
			this.listener = listener;
			this.url = url;
			this.filename = filename;
		}

		@Override
		public void run() {
			DownloadTask downloadTask = new DownloadTask(listener, url, filename);
			// run is called directly, so the task runs on this thread rather than starting
			// another.
			downloadTask.run();
		}
	}
}
