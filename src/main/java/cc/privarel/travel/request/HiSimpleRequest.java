/*
 * Plain request that first lets HiRequestManager's prepareRequest hook see it, then runs the
 * library's own preparation; HiRequestManager builds all its uncached requests with it.
 */
package cc.privarel.travel.request;

import in.srain.cube.request.RequestHandler;
import in.srain.cube.request.SimpleRequest;

/**
 * 对 Android-Cube 的 SimpleRequest 进行封装
 *
 */
public class HiSimpleRequest<T> extends SimpleRequest<T>  {

	public HiSimpleRequest() {
		super();
	}

	public HiSimpleRequest(RequestHandler<T> handler) {
		super(handler);
	}

	@Override
	public void prepareRequest() {
		HiRequestManager.getInstance().prepareRequest(this);
		super.prepareRequest();
	}
}
