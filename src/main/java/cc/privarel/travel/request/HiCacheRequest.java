/*
 * Cacheable request that passes itself to HiRequestManager's prepareRequest hook before the
 * library's own preparation; HiRequestManager uses it for cached GETs and POSTs.
 */
package cc.privarel.travel.request;

import in.srain.cube.request.CacheAbleRequest;
import in.srain.cube.request.CacheAbleRequestHandler;

/**
 * 对 Android-Cube 的 CacheAbleRequest 进行封装
 *
 */
public class HiCacheRequest<T> extends CacheAbleRequest<T>  {

	public HiCacheRequest() {
		super();
	}

	public HiCacheRequest(CacheAbleRequestHandler<T> handler) {
		super(handler);
	}

	@Override
	public void prepareRequest() {
		// The hook runs first, so anything it sets is in place before the library prepares the
		// request.
		HiRequestManager.getInstance().prepareRequest(this);
		super.prepareRequest();
	}
}
