package cms.tmx.define.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.define.IDictMap;
import cms.tmx.define.IErrorMsg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

class DictMapImpTest {

	@Test
	void addonLoadsDictmapAndMapsCodesTheCallersUse() throws Exception {
		IEclipseContext ctxt = EclipseContextFactory.create();
		ExecutorService exe = Executors.newSingleThreadExecutor();
		ctxt.set(ExecutorService.class, exe);
		ContextInjectionFactory.make(DefineAddon.class, ctxt);
		exe.shutdown();
		exe.awaitTermination(10, TimeUnit.SECONDS);

		IDictMap dict = ctxt.get(IDictMap.class);
		// InstructionMng shows side and oc_flag side by side, e.g. 49 + 79
		assertEquals("买入开仓", dict.get("side", 49) + dict.get("oc_flag", 79));
		// price limit 3 is the one InstructionMng shows without a price
		assertEquals("不限价", dict.get("cstr_price_type_limited", 3));
		assertEquals("未登录", ctxt.get(IErrorMsg.class).getMsg(1524));
	}
}
