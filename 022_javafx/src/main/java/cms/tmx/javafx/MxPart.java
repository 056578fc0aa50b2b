/*
 * Base class for workbench parts whose JavaFX view comes from an FXML file, with this instance as
 * the controller. On init the view is loaded on the injected executor, the layout of its tables is
 * restored from a per-user properties file, and a MODULE_BEGIN event is sent before the root is
 * placed in the border pane on the FX thread. On close the layout is saved and a MODULE_END event
 * is sent. One static part listener, shared by every instance, records in static maps which parts
 * are visible and which element id was last touched; isVisible reads those maps.
 */
package cms.tmx.javafx;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.StageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;

public class MxPart extends LoggerInterface {// NOSONAR

	/**
	 * Tables registered through addViwer; onFocus refreshes each of them when the part gains
	 * focus.
	 */
	private ObservableList<TableView<?>> listViewer = FxUtils.newList();

	/**
	 * Resolved by getClass().getResource, so a bare file name is looked up in the concrete
	 * subclass's package.
	 */
	protected String path;

	/**
	 * Optional injection; when absent the FXML still loads, but content is never attached and
	 * layout does nothing.
	 */
	@Inject @Optional
	protected BorderPane p;

	@Inject
	private MConfService cs;

	@Inject
	private ScheduledExecutorService esScheduled;

	@Inject
	protected Scene s;

	@Inject
	protected MEventService es;

	@Inject
	protected ExecutorService exe;

	@Inject
	protected Stage stage;

	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	/**
	 * Set on the executor thread only after load, restore and startRecord all finish, and read
	 * from other threads by isVisible; it stays false if loading throws.
	 */
	protected volatile boolean fxmlDone = false;

	@Inject
	private EPartService eps;

	/**
	 * Zero until startRecord runs; destroyRecord treats zero as never started and sends no
	 * MODULE_END.
	 */
	protected long startDate;

	protected Parent content;

	/**
	 * Shared by all parts and fetched from the core event under "partMap" on the first init; while
	 * null, the listener ignores visible and hidden events.
	 */
	private static ConcurrentHashMap<Object, Boolean> partMap;

	public static ConcurrentHashMap<Object, String> partHKMap = new ConcurrentHashMap<>();

	/**
	 * Element id of the last MxPart reported visible, hidden or activated.
	 */
	public static String hkElement = "";

	private static volatile boolean lisFlag = false;

	/**
	 * Only events whose part object is an MxPart update the static maps; every event is printed to
	 * standard error.
	 */
	private static final IPartListener PART_LIS = new IPartListener() {

		@Override
		public void partVisible(final MPart part) {
			if (partMap == null) {
				return;
			}
			if (part.getObject() != null) {
				if (part.getObject() instanceof MxPart) {
					partMap.put(part.getObject(), true);
					partHKMap.put(part.getObject().toString(), part.getElementId());
					hkElement = part.getElementId();
				}
			}
			System.err.println("visit " + part.getObject());
		}

		@Override
		public void partHidden(final MPart part) {
			if (partMap == null) {
				return;
			}
			if (part.getObject() != null) {
				if (part.getObject() instanceof MxPart) {
					partMap.put(part.getObject(), false);
					partHKMap.put(part.getObject(), part.getElementId());
					setHkElement(part.getElementId());
				}
			}
			System.err.println("hidden " + part.getObject());
		}

		@Override
		public void partDeactivated(final MPart part) {
			System.err.println("deactive " + part.getObject());
		}

		@Override
		public void partBroughtToTop(final MPart part) {
			System.err.println("totop " + part.getObject());
		}

		// Activation marks the part visible and calls its onVisit hook, which subclasses can
		// override.
		@Override
		public void partActivated(final MPart part) {
			if (part.getObject() != null) {
				if (part.getObject() instanceof MxPart) {
					setHkElement(part.getElementId());
					partHKMap.put(part.getObject(), part.getElementId());
					partMap.put(part.getObject(), true);
					MxPart.class.cast(part.getObject()).onVisit();
				}
			}
			System.err.println("active " + part.getObject());
		}
	};
	private String baseDir;
	/**
	 * Suffixes appended to a column's key in the properties file; ASCENDING and DESCENDING are the
	 * stored sort values.
	 */
	private static final String VISIABLE = "visiable";
	private static final String SORT = "sort";
	private static final String DELAY = "delay";
	private static final String INDEX = "index";
	private static final String ASCENDING = "1";
	private static final String DESCENDING = "2";

	/**
	 * 根据指定的路径加载fxml
	 */
	public MxPart(final String path) {
		this.path = path;
	}

	/**
	 * xxx.fxml以自动根据类名进行加载 xxx 类名
	 */
	public MxPart() {
		// For example, a subclass named OrderPart loads OrderPart.fxml from its own package.
		this.path = this.getClass().getSimpleName() + ".fxml";
	}

	@PostConstruct // 在@Inject 初始化后 进行 初始化类型
	public void init() {
		logger.info("-------- Part init called " + this.getClass().getSimpleName());
		if (!lisFlag) {
			eps.addPartListener(PART_LIS);
		}

		if (partMap == null) {
			partMap = (ConcurrentHashMap<Object, Boolean>) eCore.get("partMap");
		}
		exe.execute(() -> {
			try {
				// Loading must come first: the loader injects the @FXML fields that resoreTable
				// finds by reflection.
				loadFXML();
				resoreTable();
				startRecord();
				fxmlDone = true;
			} catch (final IOException e) {
				logger.error("init part failed", e);
				// On an IOException the content is never attached and fxmlDone stays false.
				return;
			}
			// Scene graph changes are made on the FX thread, after the background work above has
			// finished.
			Platform.runLater(() -> {
				if (this.p != null) {
					this.p.setCenter(this.content);
				}
				layout();
			});
			logger.info("-------- Part init finish " + this.getClass().getSimpleName());
		});
	}

	@PreDestroy
	public void onPartClose() {
		if (p != null && content != null) {
			p.getChildren().remove(content);
		}
		exe.execute(() -> saveTable());
		destroyRecord();
		logger.info("-------- MxPart: onPartClose called " + this.getClass().getSimpleName());
	}

	@Override
	public void finalize() {
		logger.info("-------- MxPart: finalize called " + this.getClass().getSimpleName());
	}

	protected void startRecord() {
		// Sends MODULE_BEGIN with beginTime as epoch milliseconds in string form and moduleId as
		// the concrete class's simple name.
		startDate = System.currentTimeMillis();
		final MEvent e = new MEvent();
		e.putStr("beginTime", String.valueOf(startDate));
		e.putStr("moduleId", String.valueOf(this.getClass().getSimpleName()));
		es.sendEvent(MxDict.MODULE_BEGIN, e);
	}

	private void destroyRecord() {
		// Skips the end event for a part whose startRecord never ran.
		if (0 == startDate) {
			return;
		}
		final MEvent e = new MEvent();
		e.putStr("beginTime", String.valueOf(startDate));
		e.putStr("endTime", String.valueOf(System.currentTimeMillis()));
		e.putStr("moduleId", this.getClass().getSimpleName());
		es.sendEvent(MxDict.MODULE_END, e);
	}

	/***
	 * 得到fxml 的url{@link FXMLLoader}
	 */
	protected URL getFXMLLocation() {
		// Returns null when no resource exists at path.
		return this.getClass().getResource(path);
	}

	/***
	 * 加载fxml 文件返回 parent
	 */
	protected Parent loadFXML() throws IOException {
		final FXMLLoader loader = new FXMLLoader();
		// The subclass's class loader resolves the classes the FXML refers to, and setting this
		// part as controller means the FXML must not also declare an fx:controller, or FXMLLoader
		// rejects it.
		loader.setClassLoader(this.getClass().getClassLoader());
		loader.setLocation(getFXMLLocation());
		loader.setController(this);
		content = loader.load();
		return content;
	}

	/***
	 * 初始化透明的part
	 */
	protected void initTransparent() {
		// Synchronous variant for an undecorated window: it loads on the calling thread and places
		// the content straight away.
		try {
			loadFXML();
			// A stage's style can only be set before the stage is first shown.
			this.stage.initStyle(StageStyle.UNDECORATED);
			p.setCenter(content);
			Platform.runLater(() -> {
				StageUtils.updateStageStyle(this.stage);
			});
		} catch (final IOException e) {
			logger.error("init transparent part failed", e);
		}
	}

	/***
	 * 同步初始化part
	 */
	protected void initSynchronized() {
		// Runs the same load, restore and record steps as init, but on the caller's thread;
		// fxmlDone is not set here and layout is not called.
		try {
			loadFXML();
			this.p.setCenter(content);
			resoreTable();
			this.startRecord();
		} catch (final IOException e) {
			logger.error("init part failed", e);
		}
	}

	public void addViwer(final TableView<?> viewer) {
		listViewer.add(viewer);
	}

	@Focus
	private void onFocus() {
		// Refresh redraws the cells, so values changed inside row items show up.
		for (final TableView<?> viewer : listViewer) {
			viewer.refresh();
		}
	}

	public void onVisit() {
		logger.info("part visit :" + this.getClass());
	}

	protected void saveTable() {
		// Looks for table fields on the concrete class first and falls back to the direct
		// superclass only when none are found there; deeper ancestors are not searched.
		try {
			final MProps mProps = initProp();
			boolean flag = false;
			flag = recordAttribute(this.getClass(), flag, mProps);
			if (!flag) {
				recordAttribute(this.getClass().getSuperclass(), flag, mProps);
			}

		} catch (final Exception e) {
			logger.error(e, e);
		}
	}

	protected void resoreTable() {
		// Uses the same two-level table lookup as saveTable, then runs the afterTableRestore hook,
		// then adds clear icons to search fields declared anywhere in the class chain.
		try {
			final MProps mProps = initProp();
			boolean flag = false;
			flag = readAttribute(this.getClass(), flag, mProps);
			if (!flag) {
				readAttribute(this.getClass().getSuperclass(), flag, mProps);
			}
			afterTableRestore();

			Class<? extends Object> cla = this.getClass();
			// Runs at least once for the concrete class and stops on reaching Object.
			do {
				changeTextField(cla, flag, mProps);
				cla = cla.getSuperclass();
			} while (!cla.getSimpleName().equals(Object.class.getSimpleName()));

		} catch (final Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Hook for subclasses, called after the restore and again after each delayed sort has run.
	 */
	protected void afterTableRestore() {

	}

	private MProps initProp() throws IOException {

		// Recomputed on every call from the working directory.
		baseDir = Paths.get(System.getProperty("user.dir"), "data").toString();
		final MProps mProps = new MProps();

		// Example: with user.dir /opt/app, user id u1 and class OrderPart, the file is
		// /opt/app/data/u1/OrderPart.properties.
		final Path dataPath = Paths.get(baseDir + File.separator + eCore.getStr(MxDict.USER_ID), this.getClass().getSimpleName() + ".properties");

		final File file = dataPath.toFile();
		final File parentFile = file.getParentFile();
		if (!parentFile.exists()) { // 判断目标文件所在的目录是否存在
			parentFile.mkdirs(); // 如果目标文件所在的目录不存在，则创建父目录
		}

		// Creating an empty file on the first run lets load succeed before any layout has been
		// saved.
		if (!file.exists()) {
			new File(baseDir + File.separator + eCore.getStr(MxDict.USER_ID), this.getClass().getSimpleName() + ".properties").createNewFile();
		}
		mProps.load(file);
		return mProps;
	}

	private <T> void changeTextField(final Class<?> cla, final boolean flag, final MProps mProps) {

		try {
			for (final Field f : cla.getDeclaredFields()) {
				f.setAccessible(true);

				// 得到此属性的值
				final Object object = f.get(this);
				if (object instanceof TextField) {

					final TextField txtSearch = TextField.class.cast(object);

					// A field counts as a search field when its id is one of the three listed or
					// it carries the "search" style class.
					if ("txtSearch".equals(txtSearch.getId()) ||
							"searchText".equals(txtSearch.getId()) ||
							"txtSearchNoWidth".equals(txtSearch.getId()) ||
							txtSearch.getStyleClass().contains("search")) {
						final Parent parent = txtSearch.getParent();

						if (parent instanceof StackPane) {
							final ImageView mv = new ImageView(new Image("res/menuxx.png"));
							mv.setFitWidth(12);
							mv.setFitHeight(12);
							mv.setStyle("-fx-cursor:hand;");

							final StackPane stackPane = StackPane.class.cast(parent);
							stackPane.getChildren().add(mv);

							// 设置在右侧居中

							StackPane.setAlignment(mv, Pos.CENTER_RIGHT);
							// The 12x12 icon is placed at the right edge with a 10 pixel gap, over
							// the field's text area.
							StackPane.setMargin(mv, new Insets(0, 10, 0, 0));

							// 给叉叉设置事件
							mv.setOnMouseClicked(e -> {

								txtSearch.clear();

							});
						}
					}

				}
			}
		} catch (final Exception e) {
			logger.error(e, e);
		}

	}

	private <T> boolean readAttribute(final Class<?> cla, boolean flag, final MProps mProps) {
		// For each TableView or TreeTableView field, restores column order, widths, visibility and
		// sort from keys built from column text and id; returns true once any table is seen.
		// Example: text "Name" with id "colName" reads its width from "NamecolName" and its
		// position from "NamecolNameindex".
		try {

			for (final Field f : cla.getDeclaredFields()) {
				f.setAccessible(true);

				// 得到此属性的值
				final Object object = f.get(this);
				if (object instanceof TableView) {
					flag = true;
					final TableView<T> tableView = TableView.class.cast(object);
					// The column menu button is looked up only once the mouse enters the table,
					// after the skin has built it; the "check" id stops the handlers from being
					// installed again.
					tableView.setOnMouseEntered(event -> {
						final Node menuButton = tableView.lookup(".show-hide-columns-button");
						if (!"check".equals(menuButton.getId())) {
							// 对鼠标点击弹窗事件 也进行取消事件传递
							menuButton.setOnMousePressed(e -> {
								final MEvent mEvent = new MEvent();
								mEvent.put("data", tableView);
								// Pressing the button publishes the table on CHANGE_TABLE_COLUMN
								// and consumes the event.
								es.sendEvent(MxTopic.CHANGE_TABLE_COLUMN, mEvent);
								event.consume();
							});
							menuButton.setOnMouseReleased(e -> event.consume());
							menuButton.setId("check");

						}
					});
					// Prefilled with nulls so that set(pos, column) can place each column directly
					// at its stored slot.
					final List<TableColumn<T, ?>> list = new LinkedList<>();
					for (int i = 0; i < tableView.getColumns().size(); i++) {
						list.add(null);
					}
					// 设置为自由模式
					for (int i = 0; i < tableView.getColumns().size(); i++) {
						final TableColumn<T, ?> column = tableView.getColumns().get(i);

						// A column with an empty title is pinned to the first slot and gets no
						// stored width, visibility or sort.
						if (column.getText().isEmpty()) {
							list.set(0, column);
							continue;
						}
						// The unconstrained policy keeps the restored preferred widths from being
						// rescaled to fit the table.
						tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
						// Defaults to the column's current index; a stored index at or past the
						// column count is ignored and leaves a null slot.
						int pos = mProps.getInt(column.getText() + column.getId() + INDEX, i);
						if (pos < list.size()) {
							list.set(pos, column);
						}

						column.setPrefWidth(mProps.getDouble(column.getText() + column.getId(), column.getPrefWidth()));
						boolean isVisible = mProps.getBool(column.getText() + column.getId() + VISIABLE, true);
						// Only hides columns that were saved as hidden; a missing key leaves the
						// FXML visibility unchanged.
						if (!isVisible) {
							column.setVisible(isVisible);
						}
						// 对合并的二级表头保持位置不变
						if (column.getColumns() != null && !column.getColumns().isEmpty()) {
							final ObservableList<TableColumn<T, ?>> cTwos = column.getColumns();
							final List<TableColumn<T, ?>> listTwo = new ArrayList<>();
							for (int i1 = 0; i1 < cTwos.size(); i1++) {
								listTwo.add(null);
							}
							for (int i1 = 0; i1 < cTwos.size(); i1++) {

								final TableColumn<T, ?> c = cTwos.get(i1);
								c.setPrefWidth(mProps.getDouble(column.getText() + c.getText() + c.getId(), c.getPrefWidth()));
								isVisible = mProps.getBool(column.getText() + c.getText() + c.getId() + VISIABLE, true);
								if (!isVisible) {
									c.setVisible(isVisible);
								}
								pos = mProps.getInt(column.getText() + c.getText() + c.getId() + INDEX, i1);
								listTwo.set(pos, c);

								final String sortTypeTwo = mProps.get(c.getText() + c.getId() + SORT);
								if (!sortTypeTwo.isEmpty()) {
									// After the configured "delay" (default getDelayTime
									// milliseconds) the sort runs on the FX thread, so the rows
									// have time to arrive; it clears the sort order, so the last
									// scheduled sort wins.
									esScheduled.schedule(() -> Platform.runLater(() -> {
										tableView.getSortOrder().clear();
										c.setSortType(ASCENDING.equals(sortTypeTwo) ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
										tableView.getSortOrder().add(c);
										tableView.sort();
										afterTableRestore();

									}), cs.getValueAsInt(DELAY, getDelayTime()), TimeUnit.MILLISECONDS);
								}

							}
							// Drops slots that no nested column claimed.
							final List<TableColumn<T, ?>> collect = listTwo.stream().filter(item -> {
								return item != null;
							}).collect(Collectors.toList());

							column.getColumns().clear();
							column.getColumns().addAll(collect);

						}

						final String sortType = mProps.get(column.getText() + column.getId() + SORT);
						if (!sortType.isEmpty()) {
							esScheduled.schedule(() -> Platform.runLater(() -> {
								tableView.getSortOrder().clear();
								column.setSortType(ASCENDING.equals(sortType) ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
								tableView.getSortOrder().add(column);
								tableView.sort();
								afterTableRestore();
							}), cs.getValueAsInt(DELAY, getDelayTime()), TimeUnit.MILLISECONDS);
						}

					}
					// When every top-level column title is empty, the FXML order is kept.
					boolean allNull = true;
					for (int i = 0; i < tableView.getColumns().size(); i++) {
						if (!tableView.getColumns().get(i).getText().isEmpty()) {
							allNull = false;
						}

					}
					if (allNull) {
						return flag;
					}
					// Any unfilled slot keeps the FXML order; for example, stored indexes 0, 0 and
					// 2 for three columns leave the middle slot null.
					if (list.contains(null)) {
						return flag;
					}
					tableView.getColumns().clear();
					tableView.getColumns().addAll(list);

				} else if (object instanceof TreeTableView) {
					// Tree table keys use only the column text and have no empty-title or
					// nested-column handling.
					flag = true;

					final TreeTableView<T> treeTableView = TreeTableView.class.cast(object);
					treeTableView.setOnMouseEntered(event -> {
						final Node menuButton = treeTableView.lookup(".show-hide-columns-button");
						if (!"check".equals(menuButton.getId())) {
							// 对鼠标点击弹窗事件 也进行取消事件传递
							menuButton.setOnMousePressed(e -> {
								final MEvent mEvent = new MEvent();
								mEvent.put("data", treeTableView);
								es.sendEvent(MxTopic.CHANGE_TREE_TABLE_COLUMN, mEvent);
								event.consume();
							});
							menuButton.setOnMouseReleased(e -> event.consume());
							menuButton.setId("check");

						}
					});

					final List<TreeTableColumn<T, ?>> treeTableColumns = new LinkedList<>();

					for (int i = 0; i < treeTableView.getColumns().size(); i++) {
						treeTableColumns.add(null);
					}
					// 设置为自由模式
					treeTableView.setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
					for (int i = 0; i < treeTableView.getColumns().size(); i++) {
						final TreeTableColumn<T, ?> column = treeTableView.getColumns().get(i);
						int pos = mProps.getInt(column.getText() + INDEX, i);
						if (pos < treeTableColumns.size()) {
							treeTableColumns.set(pos, column);
						}
						column.setPrefWidth(mProps.getDouble(column.getText(), column.getPrefWidth()));
						final boolean isVisible = mProps.getBool(column.getText() + VISIABLE, true);
						if (!isVisible) {
							column.setVisible(isVisible);
						}

						final String sortType = mProps.get(column.getText() + SORT);
						if (!sortType.isEmpty()) {
							esScheduled.schedule(() -> Platform.runLater(() -> {
								treeTableView.getSortOrder().clear();
								column.setSortType(ASCENDING.equals(sortType) ? TreeTableColumn.SortType.ASCENDING : TreeTableColumn.SortType.DESCENDING);
								treeTableView.getSortOrder().add(column);
								treeTableView.sort();
							}), cs.getValueAsInt(DELAY, getDelayTime()), TimeUnit.MILLISECONDS);
						}
					}
					if (treeTableColumns.contains(null)) {
						return flag;
					}
					treeTableView.getColumns().clear();
					treeTableView.getColumns().addAll(treeTableColumns);
				} else if (object instanceof TextField) {

					final TextField txtSearch = TextField.class.cast(object);

					// Same icon overlay as changeTextField, matched on the txtSearch or searchText
					// ids or the "search" style class.
					if ("txtSearch".equals(txtSearch.getId()) ||
							"searchText".equals(txtSearch.getId()) ||
							txtSearch.getStyleClass().contains("search")) {
						final Parent parent = txtSearch.getParent();

						if (parent instanceof StackPane) {
							final ImageView mv = new ImageView(new Image("res/menuxx.png"));
							mv.setFitWidth(12);
							mv.setFitHeight(12);
							mv.setStyle("-fx-cursor:hand;");

							final StackPane stackPane = StackPane.class.cast(parent);
							stackPane.getChildren().add(mv);

							// 设置在右侧居中

							StackPane.setAlignment(mv, Pos.CENTER_RIGHT);
							StackPane.setMargin(mv, new Insets(0, 10, 0, 0));

							// 给叉叉设置事件
							mv.setOnMouseClicked(e -> {

								txtSearch.clear();

							});
						}
					}

				}
			}
		} catch (final Exception e) {
			logger.error(e, e);
		}
		return flag;
	}

	private <T> boolean recordAttribute(final Class<?> cla, boolean flag, final MProps mProps) {
		// Clears the properties and saves them empty first, then writes the current layout under
		// the same keys that readAttribute reads.
		try {
			mProps.clear();
			mProps.save();
			for (final Field f : cla.getDeclaredFields()) {

				f.setAccessible(true);
				// 得到此属性的值
				final Object object = f.get(this);
				if (object instanceof TableView) {
					flag = true;
					final TableView<T> tableView = TableView.class.cast(object);
					for (int i = 0; i < tableView.getColumns().size(); i++) {
						final TableColumn<T, ?> column = tableView.getColumns().get(i);
						// Untitled columns are skipped, since readAttribute pins them to the first
						// slot.
						if (column.getText().isEmpty()) {
							continue;
						}
						// Stores the actual rendered width as a string; readAttribute reads it
						// back as the preferred width.
						mProps.setValue(column.getText() + column.getId(), column.getWidth() + "");
						mProps.setValue(column.getText() + column.getId() + VISIABLE, column.isVisible());
						mProps.setValue(column.getText() + column.getId() + INDEX, i);
						if (column.getColumns() != null && !column.getColumns().isEmpty()) {
							final ObservableList<TableColumn<T, ?>> cTwos = column.getColumns();

							for (int j = 0; j < cTwos.size(); j++) {
								mProps.setValue(column.getText() + cTwos.get(j).getText() + cTwos.get(j).getId(),
										cTwos.get(j).getWidth() + "");
								mProps.setValue(column.getText() + cTwos.get(j).getText() + cTwos.get(j).getId() + VISIABLE,
										cTwos.get(j).isVisible());
								mProps.setValue(column.getText() + cTwos.get(j).getText() + cTwos.get(j).getId() + INDEX, j);
							}
						}

					}

					// 设置排序
					if (tableView.getSortOrder().size() != 0) {
						final String name = tableView.getSortOrder().get(0).getText() + tableView.getSortOrder().get(0).getId() + SORT;
						final String type = tableView.getSortOrder().get(0).getSortType().equals(TableColumn.SortType.ASCENDING) ? ASCENDING : DESCENDING;
						mProps.setValue(name, type);
					}
				} else if (object instanceof TreeTableView) {
					flag = true;
					final TreeTableView<T> treeTableView = TreeTableView.class.cast(object);
					for (int j = 0; j < treeTableView.getColumns().size(); j++) {
						final TreeTableColumn<T, ?> treeTableColumn = treeTableView.getColumns().get(j);
						mProps.setValue(treeTableColumn.getText(), treeTableColumn.getWidth() + "");
						mProps.setValue(treeTableColumn.getText() + VISIABLE, treeTableColumn.isVisible());
						mProps.setValue(treeTableColumn.getText() + INDEX, j);

					}

					// 设置排序
					if (treeTableView.getSortOrder().size() != 0) {
						// The literal "sort" matches the SORT suffix that readAttribute uses for
						// tree tables.
						final String name = treeTableView.getSortOrder().get(0).getText() + "sort";
						final String type = treeTableView.getSortOrder().get(0).getSortType().equals(TreeTableColumn.SortType.ASCENDING) ? ASCENDING : DESCENDING;
						mProps.setValue(name, type);
					}
				}

			}
		} catch (final Exception e) {
			logger.error(e, e);
		}
		return flag;
	}

	public Parent getContent() {
		// Null until loadFXML has run.
		return content;
	}

	protected boolean isVisible() {
		// Example: once loading is done, a part with no map entry counts as visible, an entry of
		// true gives true and an entry of false gives false.
		if (!fxmlDone || partMap == null) {
			return false;
		}
		final Boolean isVisit = partMap.get(this);
		if (fxmlDone && (isVisit == null || isVisit)) {
			return true;
		}
		return false;
	}

	protected void layout() {
		// Deferred to a later FX pulse even when called from the FX thread, as init does, so the
		// new center is laid out after it is attached.
		if (p != null) {
			Platform.runLater(() -> p.layout());
		}
	}

	/**
	 * 用在排序延迟
	 */
	public int getDelayTime() {
		// Default delay in milliseconds before a restored sort is applied; the "delay"
		// configuration value overrides it.
		return 1000;
	}

	public String getHkElement() {
		// Reads the static value shared by all parts, not a value held by this instance.
		return hkElement;
	}

	public static void setHkElement(final String elementId) {
		hkElement = elementId;
	}

	public static ConcurrentHashMap<Object, String> getPartHKMap() {
		return partHKMap;
	}

	public static void setPartHKMap(final ConcurrentHashMap<Object, String> partHKMap) {
		// Replaces the map that the shared listener writes into for every part.
		MxPart.partHKMap = partHKMap;
	}

}
