/*
 * Renders e4 part stacks as JavaFX TabPanes whose tabs carry per-part context menus, and leaves
 * stacks tagged "fx_pagination" or "fx_stackpane" to the base renderer's widgets. StackWidgetImpl
 * builds a drag-and-drop TabPane wrapped in a BorderPane and maps each Tab back to its
 * StackItemImpl through the tab's user data. When the selection changes,
 * StackItemImpl.handleSelection builds the tab's content the first time through the init callback,
 * and then the key or mouse selection callback runs. Each StackItemImpl owns one Tab and gets its
 * label, dirty flag, tooltip, closeable flag and icon by injection. Its context menu is rebuilt on
 * every show, and its actions send MEvent messages through MEventService or run commands against
 * the window's active context.
 */
package cms.tmx.app.renderers;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.WindowEvent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartImpl;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.URI;
import org.eclipse.fx.ui.controls.tabpane.DndTabPaneFactory;
import org.eclipse.fx.ui.services.resources.GraphicsLoader;
import org.eclipse.fx.ui.workbench.fx.EMFUri;
import org.eclipse.fx.ui.workbench.renderers.base.services.DnDFeedbackService;
import org.eclipse.fx.ui.workbench.renderers.base.services.DnDService;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WCallback;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WDragSourceWidget;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WMinMaxableWidget;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WPopupMenu;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WStack;
import org.eclipse.fx.ui.workbench.renderers.fx.DefStackRenderer;
import org.eclipse.fx.ui.workbench.renderers.fx.internal.DnDSupport;
import org.eclipse.fx.ui.workbench.renderers.fx.widget.WLayoutedWidgetImpl;
import org.eclipse.fx.ui.workbench.services.ModelService;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * getWidgetClass chooses StackWidgetImpl for untagged stacks, and the two nested classes make up
 * the widget and the item it holds.
 */
public class MStackRenderer extends DefStackRenderer {

	/**
	 * 
	 *         TabPane支持塔布的关闭时的关闭按钮
	 */
	static class StackItemImpl implements WStack.WStackItem<Object, Node> {

		/**
		 * The one Tab this item owns: getWidget creates it on first use and dispose sets it back
		 * to null.
		 */
		Tab tab;

		/**
		 * Builds the tab content. handleSelection calls it once, on first selection, and then
		 * clears it so the content is never rebuilt.
		 */
		private WCallback<WStack.WStackItem<Object, Node>, Node> initCallback;
		/**
		 * handleOnCloseRequest asks this callback first; a true result consumes the close event
		 * and keeps the tab open.
		 */
		WCallback<WStack.WStackItem<Object, Node>, Boolean> closeCallback;

		private MStackElement domElement;

		@Inject
		private GraphicsLoader graphicsLoader;
		@Inject
		private EModelService modelService;
		@Inject
		private MEventService es;
		@Inject
		private ECommandService cs;
		@Inject
		private EHandlerService hs;
		@Inject
		IPresentationEngine engine;
		/**
		 * label and dirty together give the tab text, for example label "Orders" with dirty true
		 * shows "*Orders".
		 */
		private String label;

		private boolean dirty;

		private static final Logger logger = LogManager.getLogger(StackItemImpl.class);

		/**
		 * Holds the EMF-based URI set by setIcon, or null when no icon URI was injected.
		 */
		ObjectProperty<URI> iconUri = new SimpleObjectProperty<URI>(this, "iconUri", null);
		private static final String ITEM_TEXT_OPEN = "浮出";
		private static final String ITEM_TEXT_MUTIL = "多开";
		private static final String ITEM_TEXT_COLLECT = "收藏";
		private static final String ITEM_TEXT_UN_COLLECT = "取消收藏";
		private static final String ITEM_TEXT_CLOSE_OTHERS = "关闭其他";
		private static final String ITEM_TEXT_CLOSE_LEFT = "关闭左侧";
		private static final String ITEM_TEXT_CLOSE_RIGHT = "关闭右侧";
		private static final String ITEM_TEXT_CLOSE_ALL = "全部关闭";
		/**
		 * One menu per item. itemDetach is added once in createWidget, and the other items are
		 * removed and added again on each show.
		 */
		private ContextMenu tabMenu = new ContextMenu();
		private MenuItem itemDetach = new MenuItem(ITEM_TEXT_OPEN);
		private MenuItem itemMutil = new MenuItem(ITEM_TEXT_MUTIL);
		private MenuItem itemCollect = new MenuItem(ITEM_TEXT_COLLECT);
		private MenuItem itemUnCollect = new MenuItem(ITEM_TEXT_UN_COLLECT);
		private MenuItem itemCloseOthers = new MenuItem(ITEM_TEXT_CLOSE_OTHERS);
		private MenuItem itemCloseLeft = new MenuItem(ITEM_TEXT_CLOSE_LEFT);
		private MenuItem itemCloseRight = new MenuItem(ITEM_TEXT_CLOSE_RIGHT);
		private MenuItem itemCloseAll = new MenuItem(ITEM_TEXT_CLOSE_ALL);

		@Inject
		private EPartService ps;

		/**
		 * 构造函数
		 * 
		 * @param label:
		 *            从上下文注入的本地化标签
		 * @param dirty:
		 *            从上下文注入的修改状态
		 */
		@SuppressWarnings("null")
		@Inject
		public StackItemImpl(@Named("localizedLabel") @Optional String label, @Named("dirty") @Optional boolean dirty) {

			// Only stores the injected values; the tab text is set later, when setLabel or
			// setDirty is injected.
			this.label = label;
			this.dirty = dirty;
		}

		@PostConstruct
		void init() {
			// need to initialize tab
			getWidget();

			// getWidget above forces the tab to exist. The selection is deferred with runLater,
			// and it is scheduled only if the tab already sits in a TabPane at this point.
			if (tab != null && tab.getTabPane() != null)
				Platform.runLater(() -> tab.getTabPane().getSelectionModel().select(tab));

		}

		@Override
		public void setDomElement(MStackElement domElement) {

			this.domElement = domElement;

			// For a part, a popup menu tagged "tabmenu" is rendered in its parent's containing
			// context and replaces the default tabMenu; if none is found, tabMenu stays.
			if (this.domElement instanceof MPart) {

				// 获取id为tabmenu的右键菜单
				java.util.Optional<ContextMenu> menu = ((MPart) domElement).getMenus().stream()
						.filter(m -> m instanceof MPopupMenu)
						.filter(m -> m.getTags().contains("tabmenu")).findFirst().map(m -> {
							return (ContextMenu) ((WPopupMenu) engine.createGui(m, null,
									modelService.getContainingContext(domElement.getParent()))).getWidget();
						});
				Tab widget = getWidget();
				menu.ifPresent((Consumer<ContextMenu>) menu2 -> widget.setContextMenu(menu2));

			} else {
				// Elements that are not MPart get no context menu at all, not even the default
				// one.
				getWidget().setContextMenu(null);
			}
		}

		@Override
		public MStackElement getDomElement() {
			return this.domElement;
		}

		protected Tab getWidget() {
			if (tab == null) {
				tab = createWidget();
			}
			// User data is set on every call so the stack's selection listener and getItems can
			// map the tab back to this item.
			tab.setUserData(this);
			return tab;
		}

		protected Tab createWidget() {
			// The menu actions read domElement when they fire, so setDomElement must have run
			// before the menu is used.
			Tab t = new Tab();
			// 关闭Part的处理方式
			t.setOnCloseRequest(this::handleOnCloseRequest);

			// 创建浮出事件
			itemDetach.setOnAction((ActionEvent event) -> {
				// Showing and activating the part first matters because handleCmd runs the command
				// in the window's active leaf context, which then belongs to this part.
				ps.showPart((MPart) PartImpl.class.cast(domElement), EPartService.PartState.ACTIVATE);
				onItemDetach(event);
			});

			itemMutil.setOnAction(event -> {
				ps.showPart((MPart) PartImpl.class.cast(domElement), EPartService.PartState.ACTIVATE);
				onItemMutil(event);
			});

			// 创建收藏事件
			itemCollect.setOnAction(event -> {

				// The event goes out with the part label and element id. isOK is read right after
				// sendEvent, and only when it is true does itemUnCollect take the place of
				// itemCollect.
				MEvent e = new MEvent();
				e.put(MxDict.PART_NAME, MPart.class.cast(domElement).getLabel());
				e.put("menuId", domElement.getElementId());

				es.sendEvent(MxTopic.USER_COLLECT_MENUS, e);

				if (e.isOK()) {
					tabMenu.getItems().add(itemUnCollect);
					tabMenu.getItems().remove(itemCollect);
				}

			});

			// 关闭其他
			itemCloseOthers.setOnAction((ActionEvent event) -> {
				// Each close item sends PART_CLOSE with a mode id ("others", "left", "right" or
				// "all") and this part's element id; the receiver chooses which tabs to close.
				MEvent ev = new MEvent();
				ev.setId("others");
				ev.setObj(domElement.getElementId());
				es.sendEvent(MxTopic.PART_CLOSE, ev);
			});

			// 关闭左侧
			itemCloseLeft.setOnAction((ActionEvent event) -> {
				MEvent ev = new MEvent();
				ev.setId("left");
				ev.setObj(domElement.getElementId());
				es.sendEvent(MxTopic.PART_CLOSE, ev);
			});

			// 关闭右侧
			itemCloseRight.setOnAction((ActionEvent event) -> {

				MEvent ev = new MEvent();
				ev.setId("right");
				ev.setObj(domElement.getElementId());
				es.sendEvent(MxTopic.PART_CLOSE, ev);
			});

			// 全部关闭
			itemCloseAll.setOnAction((ActionEvent event) -> {

				MEvent ev = new MEvent();
				ev.setId("all");
				ev.setObj(domElement.getElementId());
				es.sendEvent(MxTopic.PART_CLOSE, ev);
			});

			// 取消收藏
			itemUnCollect.setOnAction(event -> {
				MEvent e = new MEvent();

				e.put(MxDict.PART_NAME, MPart.class.cast(domElement).getLabel());
				e.put("menuId", domElement.getElementId());

				es.sendEvent(MxTopic.USER_UNCOLLECT_MENUS, e);

				if (e.isOK()) {
					tabMenu.getItems().add(itemCollect);
					tabMenu.getItems().remove(itemUnCollect);
				}

			});

			// item添加到上下文菜单
			tabMenu.getItems().addAll(itemDetach);

			t.setContextMenu(tabMenu);
			// Removing every dynamic item first keeps repeated shows from adding duplicates;
			// itemDetach is never removed, so it always stays first.
			tabMenu.setOnShowing((WindowEvent event) -> {
				tabMenu.getItems().remove(itemMutil);
				tabMenu.getItems().remove(itemCollect);
				tabMenu.getItems().remove(itemUnCollect);
				tabMenu.getItems().remove(itemCloseOthers);
				tabMenu.getItems().remove(itemCloseLeft);
				tabMenu.getItems().remove(itemCloseRight);
				tabMenu.getItems().remove(itemCloseAll);

				// 多开
				// 不是CompositePart
				if (!(this.getDomElement() instanceof MCompositePart)) {
					tabMenu.getItems().add(itemMutil);
				}

				// 右侧的
				if ("cms.tmx.app.ps.right".equals(domElement.getParent().getElementId())) {

					// 不是定制面板Part
					if (!domElement.getElementId().contains("cms.tmx.metrics.part.customizePane")) {

						// 关闭其他
						tabMenu.getItems().add(itemCloseOthers);

						// 关闭左侧
						tabMenu.getItems().add(itemCloseLeft);

						// 关闭右侧
						tabMenu.getItems().add(itemCloseRight);

						// 全部关闭
						tabMenu.getItems().add(itemCloseAll);

						// 判断是否在我的定制中
						MEvent e = new MEvent();
						e.put("menuId", domElement.getElementId());

						// The same event carries the answer back. isOK true means the part is
						// already collected, so itemUnCollect is offered instead.
						es.sendEvent(MxTopic.CHECK_MENUS_IS_COLLCET, e);
						if (e.isOK())
							tabMenu.getItems().add(itemUnCollect);
						else {
							tabMenu.getItems().add(itemCollect);
						}
					}
				}
				// These three file parts in the right stack lose itemMutil, which undoes the add
				// made earlier in this handler.
				if ("cms.tmx.app.ps.right".equals(domElement.getParent().getElementId())
						&& ("cms.tmx.file.dbf.part.monitorFilePart".equals(domElement.getElementId())
								|| "cms.tmx.file.order.part.scanFilePart".equals(domElement.getElementId())
								|| "cms.tmx.file.order.part.monitorFilePart".equals(domElement.getElementId()))) {

					tabMenu.getItems().remove(itemMutil);
				}

			});
			return t;
		}

		private void onItemMutil(ActionEvent event) {
			this.handleCmd("cms.tmx.app.cmd.multiOpen");
		}

		/**
		 * 执行指定id的命令
		 * 
		 * @param id
		 */
		private void handleCmd(String id) {
			// 执行命令
			Command cmd = cs.getCommand(id);

			// A command id that is not registered is ignored without a message.
			if (cmd == null) {
				return;
			}

			try {
				// The handler runs in the active leaf context of the top-level window holding this
				// element. Any exception is printed and swallowed, so a menu action never throws.
				IEclipseContext ctxt = modelService.getTopLevelWindowFor(domElement).getContext();
				hs.executeHandler(new ParameterizedCommand(cmd, null), ctxt.getActiveLeaf());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void onItemDetach(ActionEvent event) {
			this.handleCmd("cms.tmx.app.cmd.detachpart");
		}

		private void handleOnCloseRequest(Event event) {
			logger.info("[" + domElement.getElementId() + "] click close button");
			// A true result vetoes the close. Otherwise the event is not consumed and the TabPane
			// closes the tab itself.
			if (closeCallback.call(this)) {
				event.consume();
				return;
			}
			// Only parts in the right stack also announce the close with CLOSE_PART, and they
			// carry the element itself.
			if ("cms.tmx.app.ps.right".equals(domElement.getParent().getElementId())) {
				MEvent mEvent = new MEvent();
				mEvent.put(MxDict.CLOSE_PART, domElement);
				es.sendEvent(MxTopic.CLOSE_PART, mEvent);
			}
		}

		void handleSelection() {
			// Content is created lazily on first selection, so unselected tabs never build their
			// nodes.
			if (initCallback != null) {
				tab.setContent(initCallback.call(this));
				initCallback = null;
			}

			// 优化内容面板的布局
			if (WLayoutedWidgetImpl.OPTIMIZED_STACK_LAYOUT) {
				// Parent content also makes domElement the selected element of its parent stack
				// before the content asks for layout; any other content makes the whole TabPane
				// lay out again.
				if (tab.getContent() instanceof Parent) {
					domElement.getParent().setSelectedElement(domElement);
					((Parent) tab.getContent()).requestLayout();
				} else {
					tab.getTabPane().requestLayout();
				}
			}
		}

		// WStackItem

		@Override
		public void setInitCallback(WCallback<WStack.WStackItem<Object, Node>, Node> initCallback) {
			this.initCallback = initCallback;
		}

		@Override
		public Tab getNativeItem() {
			return getWidget();
		}

		@Inject
		public void setLabel(@Named("localizedLabel") @Optional String label) {
			this.label = label;
			getWidget().setText(dirty ? "*" + notNull(label) : notNull(label));
		}

		@Inject
		public void setTooltip(@Named("localizedTooltip") @Optional String tooltip) {
			// An empty or null tooltip removes any earlier Tooltip instead of showing an empty
			// one.
			if (tooltip != null && !tooltip.isEmpty()) {
				getWidget().setTooltip(new Tooltip(tooltip));
			} else {
				getWidget().setTooltip(null);
			}
		}

		@Inject
		public void setCloseable(@Named("closeable") @Optional boolean closeable) {
			getWidget().setClosable(closeable);
		}

		@Inject
		public void setIcon(@Named("iconURI") @Optional String iconUri) {
			// The string is parsed as an EMF URI and wrapped in EMFUri, and GraphicsLoader turns
			// that into the tab graphic.
			if (iconUri != null && !iconUri.isEmpty()) {
				EMFUri uri = new EMFUri(org.eclipse.emf.common.util.URI.createURI(iconUri));
				this.iconUri.set(uri);
				getWidget().setGraphic(graphicsLoader.getGraphicsNode(uri));
			} else {
				this.iconUri.set(null);
				getWidget().setGraphic(null);
			}
		}

		@Inject
		public void setDirty(@Named("dirty") @Optional boolean dirty) {
			// Only the "*" prefix changes here; the label kept by setLabel is reused.
			this.dirty = dirty;
			getWidget().setText(dirty ? "*" + notNull(label) : notNull(label));
		}

		public void setOnCloseCallback(WCallback<WStack.WStackItem<Object, Node>, Boolean> callback) {
			closeCallback = callback;
		}

		private static String notNull(String s) {
			return s == null ? "" : s;
		}

		@PreDestroy
		public void dispose() {
			// The tab leaves its pane before the references are cleared. For a composite part,
			// setToBeRendered(false) is deferred with runLater.
			if (this.tab.getTabPane() != null) {
				List<Tab> listTab = this.tab.getTabPane().getTabs();
				if (listTab != null) {
					listTab.remove(tab);
					if (domElement != null && domElement instanceof MCompositePart) {
						Platform.runLater(() -> domElement.setToBeRendered(false));
					}
				}
			}
			this.initCallback = null;
			this.closeCallback = null;
			this.graphicsLoader = null;
			this.tab.setOnCloseRequest(null);
			this.tab = null;
		}
	}

	/**
	 * 
	 *         基于TabPane的堆栈部件
	 */
	static class StackWidgetImpl extends WLayoutedWidgetImpl<Node, Node, MPartStack>
			implements WStack<Node, Object, Node> {

		/**
		 * The selection listener calls just one of these two callbacks, chosen by inKeyTraversal.
		 */
		WCallback<WStack.WStackItem<Object, Node>, Void> mouseSelectedItemCallback;
		WCallback<WStack.WStackItem<Object, Node>, Void> keySelectedItemCallback;
		WCallback<WDragSourceWidget.@NonNull DragData, @NonNull Boolean> dragStartCallback;
		private WCallback<WMinMaxableWidget.WMinMaxState, Void> minMaxCallback;

		/**
		 * True while a key other than Ctrl, Alt or Shift is held. For example, in Ctrl+Tab the
		 * Ctrl press sets false, the Tab press sets true, and the key callback then fires.
		 */
		boolean inKeyTraversal;

		@Inject
		@NonNull
		DnDFeedbackService dndFeedback;

		@Inject
		@Optional
		@Nullable
		DnDService dndService;

		@Inject
		@NonNull
		ModelService modelService;

		@Inject
		GraphicsLoader graphicsLoader;

		/**
		 * The injected model stack; its tags and persisted state set up the TabPane and the
		 * wrapper pane.
		 */
		private final @NonNull MPartStack domainElement;

		/**
		 * The BorderPane wrapper, created lazily by getWidgetNode. titleLabel exists only when the
		 * stack has the "showTopTrimArea" tag.
		 */
		private BorderPane pane;
		Label titleLabel;

		@Inject
		public StackWidgetImpl(@NonNull @Named("fx.rendering.domElement") MPartStack domainElement) {
			this.domainElement = domainElement;
		}

		@Override
		protected Pane createStaticPane() {

			return new BorderPane();
		}

		@Override
		public void setMouseSelectedItemCallback(WCallback<WStack.WStackItem<Object, Node>, Void> mouseSelectedItemCallback) {
			this.mouseSelectedItemCallback = mouseSelectedItemCallback;

		}

		@Override
		public void setKeySelectedItemCallback(WCallback<WStack.WStackItem<Object, Node>, Void> keySelectedItemCallback) {
			this.keySelectedItemCallback = keySelectedItemCallback;
		}

		/**
		 * 
		 * 该方法获取的是TabPane
		 */
		@Override
		public TabPane getWidget() {

			return TabPane.class.cast(super.getWidget());
		}

		@Override
		public int indexOf(WStack.WStackItem<Object, Node> item) {
			return getWidget().getTabs().indexOf(item.getNativeItem());
		}

		@Override
		public int getItemCount() {
			return getWidget().getTabs().size();
		}

		@Override
		public void setMinMaxCallback(WCallback<WMinMaxableWidget.WMinMaxState, Void> minMaxCallback) {
			this.minMaxCallback = minMaxCallback;
		}

		@Override
		public void setMinMaxState(WMinMaxableWidget.WMinMaxState state) {
		}

		private void onMouseClicked(TabPane p, MouseEvent e) {
			if (e.getClickCount() > 1 && e.getButton().equals(MouseButton.PRIMARY) && minMaxCallback == null)
				return;
		}

		@Override
		protected TabPane createWidget() {
			// The lambdas read dragStartCallback and the drop callback when they are called, so
			// callbacks set after the widget exists are still used.
			DnDSupport dnd = new DnDSupport(param -> dragStartCallback, p1 -> getDropDroppedCallback(), dndFeedback,
					domainElement, dndService, modelService);

			// setup tabpane
			TabPane p = DndTabPaneFactory.createDndTabPane(s -> {
				s.setStartFunction(dnd::handleDragStart);
				s.setDropConsumer(dnd::handleDropped);
				s.setFeedbackConsumer(dnd::handleFeedback);
				s.setDragFinishedConsumer(dnd::handleFinished);
				s.setClipboardDataFunction(dnd::clipboardDataFunction);
			}, DnDSupport.DETACHABLE_DRAG);

			p.getTabs().addListener(new ListChangeListener<Tab>() {

				@Override
				public void onChanged(javafx.collections.ListChangeListener.Change<? extends Tab> c) {

					// 修正下TabPane无界面tab条目时的布局
					while (c.next()) {
						// Asks for a new layout when a removal leaves the pane with no tabs.
						if (c.wasRemoved() && p.getTabs().isEmpty()) {
							p.requestLayout();
						}
					}

				}
			});

			String location = domainElement.getPersistedState().get("fx.stack.tabslocation");
			if (location != null) {
				// The persisted value must be a Side constant name such as "LEFT"; Side.valueOf
				// throws IllegalArgumentException for any other text.
				Side v = Side.valueOf(location);
				if (v != null) {
					p.setSide(v);
				}
			}

			p.setOnMouseClicked(e -> onMouseClicked(p, e));
			p.setMinHeight(50);

			// The tags are checked in order, so when several are present the last match wins:
			// selectedTab over unavailable over allTabs.
			if (this.domainElement.getTags().contains("fx_tab_closing_policy_allTabs")) {
				p.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
			}

			if (this.domainElement.getTags().contains("fx_tab_closing_policy_unavailable")) {
				p.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			}

			if (this.domainElement.getTags().contains("fx_tab_closing_policy_selectedTab")) {
				p.setTabClosingPolicy(TabPane.TabClosingPolicy.SELECTED_TAB);
			}

			p.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
				if (e.getCode() != KeyCode.CONTROL && e.getCode() != KeyCode.ALT && e.getCode() != KeyCode.SHIFT) {
					inKeyTraversal = true;
				} else {
					inKeyTraversal = false;
				}
			});
			p.addEventFilter(KeyEvent.KEY_RELEASED, e -> inKeyTraversal = false);

			p.getSelectionModel().selectedItemProperty().addListener(e -> {
				// handleSelection runs before either callback, so the item's content exists when
				// the callback sees it. The cast assumes every tab's user data is a StackItemImpl.
				Tab selectedTab = getWidget().getSelectionModel().getSelectedItem();
				if (selectedTab != null && selectedTab.getUserData() != null) {
					@SuppressWarnings("unchecked")
					WStack.WStackItem<Object, Node> data = (WStack.WStackItem<Object, Node>) selectedTab.getUserData();
					// the selected tab gets its content the first time it is shown
					((StackItemImpl) data).handleSelection();
					if (inKeyTraversal && keySelectedItemCallback != null) {
						keySelectedItemCallback.call(data);
					} else if (mouseSelectedItemCallback != null) {
						mouseSelectedItemCallback.call(data);
					}
				}
			});

			return p;
		}

		@Override
		public BorderPane getWidgetNode() {
			// The wrapper is built once; with "showTopTrimArea" a toolbar HBox holding titleLabel
			// goes on top and the TabPane fills the center.
			if (pane == null) {
				pane = new BorderPane();
				if (domainElement.getTags().contains("showTopTrimArea")) {
					HBox box = new HBox();
					box.getStyleClass().add("tool-bar");
					titleLabel = new Label();
					box.getChildren().add(titleLabel);
					pane.setTop(box);
				}
				pane.setCenter(getWidget());
			}
			return pane;
		}

		@Override
		public @NonNull Class<? extends WStack.@NonNull WStackItem<Object, Node>> getStackItemClass() {
			// Tells the base renderer which item class to create for each element in this stack.
			return StackItemImpl.class;
		}

		@Override
		public void addItem(WStack.@NonNull WStackItem<Object, Node> item) {
			addItems(Collections.singletonList(item));
		}

		@Override
		public void addItems(@NonNull List<WStack.@NonNull WStackItem<Object, Node>> items) {
			getWidget().getTabs().addAll(extractTabs(items));
		}

		@Override
		public void addItems(int index, @NonNull List<WStack.@NonNull WStackItem<Object, Node>> items) {
			// An index at or past the end appends. With 3 tabs, index 5 appends, while index 1
			// inserts before the second tab.
			if (index >= getWidget().getTabs().size()) {
				addItems(items);
			} else {
				getWidget().getTabs().addAll(index, extractTabs(items));
			}
		}

		private final List<Tab> extractTabs(List<WStack.WStackItem<Object, Node>> items) {
			final List<Tab> tabs = new ArrayList<>(items.size());
			for (WStack.WStackItem<Object, Node> t : items) {
				// getNativeItem creates the item's tab if it does not exist yet.
				tabs.add((Tab) t.getNativeItem());
			}
			return tabs;
		}

		@Override
		public void selectItem(int idx) {
			getWidget().getSelectionModel().select(idx);
		}

		@Override
		public @NonNull List<WStack.@NonNull WStackItem<Object, Node>> getItems() {

			final List<WStack.WStackItem<Object, Node>> rv = new ArrayList<>();

			for (Tab t : getWidget().getTabs()) {
				@SuppressWarnings("unchecked")
				final WStack.WStackItem<Object, Node> i = (WStack.WStackItem<Object, Node>) t.getUserData();

				// Tabs without user data are skipped, so the list only holds items placed by this
				// renderer. It is returned as an unmodifiable snapshot.
				if (i != null) {
					rv.add(i);
				}
			}

			return Collections.unmodifiableList(rv);
		}

		@Override
		public void removeItems(List<WStack.WStackItem<Object, Node>> items) {
			List<Object> l = new ArrayList<>();
			for (WStack.WStackItem<Object, Node> i : items) {
				l.add(i.getNativeItem());
			}

			getWidget().getTabs().removeAll(l);

			// When the last tab is gone, minMaxCallback is told to RESTORE, if one is set.
			if (getWidget().getTabs().isEmpty()) {
				if (minMaxCallback != null) {
					minMaxCallback.call(WMinMaxableWidget.WMinMaxState.RESTORE);
				}
			}
		}

		@Override
		public void setDragStartCallback(
				@NonNull WCallback<WDragSourceWidget.@NonNull DragData, @NonNull Boolean> dragStackCallback) {
			this.dragStartCallback = dragStackCallback;
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Class<? extends WStack<Node, Object, Node>> getWidgetClass(MPartStack stack) {
		// Stacks with either tag keep the base renderer's widget class; all others get the TabPane
		// widget.
		if (stack.getTags().contains("fx_pagination")
				|| stack.getTags().contains("fx_stackpane")) {
			return super.getWidgetClass(stack);
		}
		return StackWidgetImpl.class;
	}
}
