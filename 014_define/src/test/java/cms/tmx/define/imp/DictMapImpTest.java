/*
 * Loads the dictionary through DefineAddon the same way the program does, then checks it. Sample
 * codes that screens show must map to their texts. Every key passed as a string literal to
 * MxNodeFactory.create, createNew or createPwf in the entity factory sources must resolve to a
 * non-null entry.
 */
package cms.tmx.define.imp;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cms.tmx.define.IDictMap;
import cms.tmx.define.IErrorMsg;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DictMapImpTest {

	private static IEclipseContext loadedContext() throws Exception {
		IEclipseContext ctxt = EclipseContextFactory.create();
		ExecutorService exe = Executors.newSingleThreadExecutor();
		ctxt.set(ExecutorService.class, exe);
		// The addon is given a single-thread executor. Calling shutdown and then awaitTermination
		// waits up to ten seconds for any work it queued, so the tables are filled before anything
		// reads them.
		ContextInjectionFactory.make(DefineAddon.class, ctxt);
		exe.shutdown();
		exe.awaitTermination(10, TimeUnit.SECONDS);
		return ctxt;
	}

	@Test
	void addonLoadsDictmapAndMapsCodesTheCallersUse() throws Exception {
		IEclipseContext ctxt = loadedContext();
		IDictMap dict = ctxt.get(IDictMap.class);
		// InstructionMng shows side and oc_flag side by side, e.g. 49 + 79
		assertEquals("买入开仓", dict.get("side", 49) + dict.get("oc_flag", 79));
		// price limit 3 is the one InstructionMng shows without a price
		assertEquals("不限价", dict.get("cstr_price_type_limited", 3));
		// The error messages, keyed by number, come from the same context after the same load.
		assertEquals("未登录", ctxt.get(IErrorMsg.class).getMsg(1524));
		// 账户管理's securities account add and delete show their status 1 (success) by this name
		assertEquals("成功", dict.get("error_code", 1));
	}

	@Test
	void everyKeyTheEntityFactoriesLoadAtStartResolves() throws Exception {
		// A key missing from dictmap.csv makes MxNodeFactory.create return null in the factory's
		// @PostConstruct, and its create() then throws.
		Path dir = Paths.get("016_entity/src/main/java/cms/tmx/entity/factory");
		// Captures the first quoted argument of create, createNew or createPwf, allowing
		// whitespace after the parenthesis. For example, MxNodeFactory.create( "side" captures
		// side.
		Pattern call = Pattern.compile("MxNodeFactory\\.create(?:New|Pwf)?\\(\\s*\"([^\"]+)\"");
		Set<String> keys = new TreeSet<>();
		try (Stream<Path> files = Files.list(dir)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Matcher m = call.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				while (m.find()) keys.add(m.group(1));
			}
		}
		// An empty set would mean the path or the pattern matched nothing, and the check below
		// would then pass vacuously.
		assertFalse(keys.isEmpty());
		IDictMap dict = loadedContext().get(IDictMap.class);
		// assertAll runs one assertion per key and reports every missing key, in the TreeSet's
		// sorted order, not just the first one.
		assertAll(keys.stream().map(k -> (Executable) () -> assertNotNull(dict.get(k), "dictmap.csv lacks " + k)));
	}
}
