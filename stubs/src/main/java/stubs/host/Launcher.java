/*
 * The e(fx)clipse host stand-in (stubs.host): starts the program as the e4 workbench would. Its
 * workbench and renderers are not served; this launcher does the host's part with the served e4
 * pieces that run without OSGi (contexts and injection, the model, ModelServiceImpl, the command
 * and handler services) and the plain stand-ins beside it (Engine, PartService, EventBroker).
 */
package stubs.host;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.commands.internal.CommandServiceImpl;
import org.eclipse.e4.core.commands.internal.HandlerServiceImpl;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.di.osgi.ProviderHelper;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.commands.impl.CommandsPackageImpl;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.advanced.impl.AdvancedPackageImpl;
import org.eclipse.e4.ui.model.application.ui.basic.impl.BasicPackageImpl;
import org.eclipse.e4.ui.model.application.ui.impl.UiPackageImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.MenuPackageImpl;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.fx.core.internal.JUtilLoggerFactory;
import org.eclipse.fx.ui.services.resources.GraphicsLoader;
import org.eclipse.fx.ui.workbench.renderers.base.services.DnDFeedbackService;
import org.eclipse.fx.ui.workbench.renderers.fx.DefWorkbenchRendererFactory;
import org.eclipse.fx.ui.workbench.services.ModelService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * {@code java stubs.host.Launcher}, from the folder that holds conf/: loads Application.e4xmi from
 * the classpath, makes the e4 context and services, runs the life cycle, the model processor and
 * the addons that the model names, and renders the windows through the renderer factory.
 */
public class Launcher {

	/** The host's product settings: the model, its life cycle, processor and renderer factory. */
	public static final String MODEL = "/Application.e4xmi";
	public static final String LIFE_CYCLE = "bundleclass://cms.tmx.app/cms.tmx.app.models.E4LifeCycle";
	public static final String PROCESSOR = "bundleclass://cms.tmx.app/cms.tmx.app.models.AppModelProcesser";
	public static final String RENDERER_FACTORY = "bundleclass://cms.tmx.app/cms.tmx.app.models.MRenderFactory";

	/** Makes the qualifier suppliers known to e4's injector without OSGi. */
	static class Suppliers extends ProviderHelper {
		/**
		 * ProviderHelper normally finds extended object suppliers among OSGi services by qualifier
		 * name; here they are put into its map up front, before any injection asks for them.
		 */
		static void register(IEventBroker broker) {
			extendedSuppliers.put("org.eclipse.fx.core.log.Log", new ExtendedObjectSupplier() {
				private final JUtilLoggerFactory loggers = new JUtilLoggerFactory();

				@Override
				public Object get(IObjectDescriptor d, IRequestor r, boolean track, boolean group) {
					return loggers.createLogger(r.getRequestingObjectClass().getName());
				}
			});
			extendedSuppliers.put(EventTopic.class.getName(), new Events(broker, false));
			extendedSuppliers.put(UIEventTopic.class.getName(), new Events(broker, true));
		}
	}

	/**
	 * The @EventTopic (or, with ui, @UIEventTopic) parameters: a method that asks for one is
	 * subscribed to its topic through the broker and called with each event sent on it (the Event,
	 * or its data for a parameter of another type); the UI one is called on the JavaFX thread.
	 */
	static class Events extends ExtendedObjectSupplier {
		private final IEventBroker broker;
		private final boolean ui;
		private final Map<String, Event> current = new ConcurrentHashMap<>();
		private final Map<IRequestor, EventHandler> handlers = new ConcurrentHashMap<>();

		Events(IEventBroker broker, boolean ui) {
			this.broker = broker;
			this.ui = ui;
		}

		@Override
		public Object get(IObjectDescriptor d, IRequestor r, boolean track, boolean group) {
			String topic = ui ? d.getQualifier(UIEventTopic.class).value() : d.getQualifier(EventTopic.class).value();
			if (track) {
				handlers.computeIfAbsent(r, k -> {
					EventHandler h = e -> deliver(topic, r, e);
					broker.subscribe(topic, h);
					return h;
				});
			} else if (handlers.containsKey(r)) {
				broker.unsubscribe(handlers.remove(r));
			}
			Event e = current.get(topic);
			return e == null ? IInjector.NOT_A_VALUE : Event.class.equals(d.getDesiredType()) ? e : e.getProperty(IEventBroker.DATA);
		}

		private void deliver(String topic, IRequestor r, Event e) {
			if (ui && !Platform.isFxApplicationThread()) {
				Platform.runLater(() -> deliver(topic, r, e));
			} else if (!r.isValid()) {
				broker.unsubscribe(handlers.remove(r));
			} else {
				current.put(topic, e);
				try {
					r.resolveArguments(false);
				} finally {
					current.remove(topic);
				}
				r.execute();
			}
		}
	}

	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager
			.getLogger(Launcher.class);

	/**
	 * The JavaFX application; the launcher itself is none, so JavaFX may sit on the classpath. When
	 * the toolkit stops (Platform.exit), the workbench ends as when its last window is closed.
	 */
	public static class Fx extends Application {
		private MApplication app;

		@Override
		public void start(Stage primaryStage) throws Exception {
			Platform.setImplicitExit(false);
			app = startWorkbench();
		}

		@Override
		public void stop() {
			app.getContext().get(IPresentationEngine.class).stop();
		}
	}

	public static void main(String[] args) {
		Application.launch(Fx.class, args);
	}

	/** Starts the workbench; call on the JavaFX thread. Returns the running application model. */
	public static MApplication startWorkbench() throws Exception {
		installSettings();
		IEclipseContext ctx = EclipseContextFactory.create("application");
		EventBroker broker = new EventBroker();
		Suppliers.register(broker);
		ctx.set(IEventBroker.class, broker);
		ctx.set(IExtensionRegistry.class, registry());
		EModelService ms = new ModelServiceImpl(ctx);
		ctx.set(EModelService.class, ms);
		ctx.set(CommandManager.class, new CommandManager());
		ECommandService cs = ContextInjectionFactory.make(CommandServiceImpl.class, ctx);
		ctx.set(ECommandService.class, cs);
		EHandlerService hs = ContextInjectionFactory.make(HandlerServiceImpl.class, ctx);
		ctx.set(EHandlerService.class, hs);
		// update and clear do nothing here, so no drop feedback is drawn while an element is
		// dragged, where the e(fx)clipse workbench's own service draws it.
		ctx.set(DnDFeedbackService.class, new DnDFeedbackService() {
			public void update(Object feedbackData) {
			}

			public void clear() {
			}
		});
		ctx.set(ModelService.class, new ModelService() {
		});
		ctx.set(GraphicsLoader.class, Launcher::graphic);
		ctx.set("persistState", Boolean.FALSE);
		ctx.set("clearPersistedState", Boolean.TRUE);

		MApplication app = loadModel();
		app.setContext(ctx);
		ctx.set(MApplication.class, app);
		Engine engine = new Engine(app);
		ctx.set(IPresentationEngine.class, engine);
		PartService ps = new PartService(app, ms);
		engine.setPartService(ps);
		ctx.set(EPartService.class, ps);

		org.eclipse.core.commands.Category category = cs.defineCategory(app.getElementId(), "commands", null);
		for (MCommand c : app.getCommands()) {
			cs.defineCommand(c.getElementId(), c.getCommandName(), c.getDescription(), category, null);
		}

		Object lifeCycle = ContextInjectionFactory.make(Engine.contribution(LIFE_CYCLE), ctx);
		ContextInjectionFactory.invoke(lifeCycle, PostContextCreate.class, ctx, null);
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(Engine.contribution(PROCESSOR), ctx),
				Execute.class, ctx);
		ContextInjectionFactory.invoke(lifeCycle, ProcessAdditions.class, ctx, null);
		ContextInjectionFactory.invoke(lifeCycle, ProcessRemovals.class, ctx, null);
		engine.setLifeCycle(lifeCycle);
		for (MAddon a : app.getAddons()) {
			// an addon that can't be made (its part not in the build, or failing) is logged and left out
			try {
				a.setObject(ContextInjectionFactory.make(Engine.contribution(a.getContributionURI()), ctx));
			} catch (Exception | LinkageError e) {
				logger.error("addon " + a.getElementId() + " not started", e);
			}
		}

		for (MHandler h : app.getHandlers()) {
			Object handler = ContextInjectionFactory.make(Engine.contribution(h.getContributionURI()), ctx);
			h.setObject(handler);
			hs.activateHandler(h.getCommand().getElementId(), handler);
		}
		engine.setFactory((DefWorkbenchRendererFactory) ContextInjectionFactory
				.make(Engine.contribution(RENDERER_FACTORY), ctx));
		engine.run(app, ctx);
		broker.send(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, app);
		return app;
	}

	/**
	 * The program reads its settings from conf/ in the working folder, as installed beside it; a
	 * folder without them gets the shipped ones (013_core's conf/, with the notice sounds) first.
	 */
	static void installSettings() throws java.io.IOException {
		java.nio.file.Path conf = java.nio.file.Paths.get(System.getProperty("user.dir"), "conf");
		for (String f : new String[] { "client.properties", "user.properties", "log4j2.xml", "HKConfig.xml", "instruction_notice.wav",
				"deal_notice.wav", "error_notice.wav", "risk_notice.wav", "strategy_notice.wav", "strategy_auto_notice.wav",
				"task_stop_notice.wav" }) {
			java.nio.file.Path target = conf.resolve(f);
			try (java.io.InputStream in = Launcher.class.getResourceAsStream("/conf/" + f)) {
				if (in != null && !java.nio.file.Files.exists(target)) {
					java.nio.file.Files.createDirectories(conf);
					java.nio.file.Files.copy(in, target);
				}
			}
		}
	}

	/**
	 * The extension registry that the model service reads its element classes from, holding the
	 * e4 workbench bundle's own declarations (its plugin.xml).
	 */
	static IExtensionRegistry registry() throws Exception {
		Object key = new Object();
		IExtensionRegistry r = RegistryFactory.createRegistry(null, key, null);
		URL xml = new URL("jar:" + ModelServiceImpl.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml");
		try (java.io.InputStream in = xml.openStream()) {
			r.addContribution(in, ContributorFactorySimple.createContributor("org.eclipse.e4.ui.workbench"), false,
					xml.toString(), null, key);
		}
		return r;
	}

	static MApplication loadModel() {
		ResourceSet rs = new ResourceSetImpl();
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION,
				new E4XMIResourceFactory());
		for (org.eclipse.emf.ecore.EPackage p : new org.eclipse.emf.ecore.EPackage[] { ApplicationPackageImpl.eINSTANCE,
				CommandsPackageImpl.eINSTANCE, UiPackageImpl.eINSTANCE, MenuPackageImpl.eINSTANCE,
				BasicPackageImpl.eINSTANCE, AdvancedPackageImpl.eINSTANCE,
				org.eclipse.e4.ui.model.application.descriptor.basic.impl.BasicPackageImpl.eINSTANCE }) {
			rs.getPackageRegistry().put(p.getNsURI(), p);
		}
		URL url = Launcher.class.getResource(MODEL);
		Resource r = rs.getResource(URI.createURI(url.toString()), true);
		return (MApplication) r.getContents().get(0);
	}

	/** An icon of the model (platform:/plugin/bundle/path): the image at path on the classpath. */
	private static Node graphic(org.eclipse.fx.core.URI uri) {
		StringBuilder path = new StringBuilder();
		for (int i = uri.isPlatformPlugin() ? 2 : 0; i < uri.segmentCount(); i++) {
			path.append('/').append(uri.segment(i));
		}
		URL url = Launcher.class.getResource(path.toString());
		return url == null ? null : new ImageView(new Image(url.toString()));
	}

}
