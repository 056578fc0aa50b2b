/*
 * Injectable singleton whose only behaviour is to extend the inherited base url with the transfer
 * service path once, after construction; it declares no request methods.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.http.api.HttpService;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 划转服务接口 (injected into the entrust classes; they make no call through it yet).
 */
@Creatable
@Singleton
public class TransferServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/transfer/TransferService";
	}
}
