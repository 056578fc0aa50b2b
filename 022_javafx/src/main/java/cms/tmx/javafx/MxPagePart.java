/*
 * Base for table views that page a model's list 50 rows at a time through an MxPageList.
 * Subclasses supply the source list, the row predicate, the model and the columns, and the
 * constructor reads E and T from the generic superclass. Model changes, header sorts and page
 * moves all end in refreshList, which copies the source list, filters and sorts it by the table's
 * sort order, and refills the visible page on the FX thread. Search text changes run the same
 * steps directly and return to the first page. Scroll-bar drags, the mouse wheel and the
 * previous/next labels move beginIndex by one page.
 */
package cms.tmx.javafx;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.obj.MxObject;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;

public abstract class MxPagePart<E extends MxObject, T extends MxObject> extends MxPart {
	
	protected static final Integer PAGE_SIZE = 50;

	protected MxPageList<E, T> mxList;

	@FXML
	protected Label lbCurrentCount, lbTotalCount, lbCountSeparator, lbPrevPage, lbNextPage;

	@FXML
	protected TableView<T> tableView;

	private ScrollBar bar;

	private double lastPosition = 0;

	private long lastLoadTime = 0;

	protected boolean dragFlag = false;
	protected long lastDragTime = 0;

	@FXML
	protected TextField searchText;

	private Type[] types;

	/**
	 * Delegates to the subclass's predicate, so refreshList and the search listener filter by the
	 * same rule.
	 */
	protected Predicate<E> pd = t -> predicate(t);
	

	protected InvalidationListener lstnModel = ob -> {
		refreshList();
	};

	protected InvalidationListener listenerSearch = ob -> {
		synchronized (getList()) {
			mxList.filter(getList(), pd);
		}
		sort();
		// the filtered list may be shorter than the current page offset
		mxList.setBeginIndex(0);
		mxList.updatePageList();
		tableView.refresh();
		
		lbCurrentCount.setText(String.valueOf(mxList.getBeginIndex() + 1) + "-" + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
		lbTotalCount.setText(String.valueOf(mxList.getList().size()));
	};
	
	/**
	 * Installed as the table's sort policy; after every header sort it calls lstnModel, so the
	 * whole filtered source list is re-sorted and the page refilled, not only the rows on screen.
	 */
	public Callback<TableView<T>, Boolean> DEFAULT_SORT_POLICY = new SortPolicy<T>() {
		@Override 
		public void afterSort(){
			lstnModel.invalidated(null);
		}
	};

	protected abstract boolean predicate(E e);

	protected abstract List<E> getList();

	protected abstract MxModel getModel();
	
	protected abstract void createTableView();

	protected abstract void refresh();
	
	public abstract void exportExcel();
	
	public abstract void defaultSort();
	
	/**
	 * Uses the direct generic superclass when the subclass extends MxPagePart, otherwise the one
	 * above it; types[0] is E, which sort uses to find getters, and types[1] is T, which builds
	 * the pooled rows.
	 */
	public MxPagePart() {
		Type type;
		if(getClass().getSuperclass().getSimpleName().equals("MxPagePart")){
			type = getClass().getGenericSuperclass();
		}else {
			type = getClass().getSuperclass().getGenericSuperclass();
		}
		ParameterizedType ptype = (ParameterizedType) type;
		types = ptype.getActualTypeArguments();
		Class<T> clazz = (Class<T>) types[1];

		mxList = new MxPageList<>(PAGE_SIZE, clazz);
	}

	/**
	 * The copy is taken under the source list's lock; filtering, sorting and the page refill then
	 * run later on the FX application thread.
	 */
	protected void refreshList() {
        List<E> newList = new ArrayList<>();
        synchronized (getList()) {
            newList.addAll(getList());
        }
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            sort();
            mxList.updatePageList();
            tableView.refresh();
            if (lbCurrentCount != null && lbTotalCount != null) {
                // Label example: beginIndex 50 with 120 rows gives "51-100", beginIndex 100 gives
                // "101-120", and an empty list gives "0-0".
                lbCurrentCount.setText(String.valueOf((mxList.getBeginIndex() == 0 && mxList.getList().size() == 0) ? "0" : String.valueOf(mxList.getBeginIndex() + 1)) + "-" + (mxList.getBeginIndex() + PAGE_SIZE > mxList.getList().size() ? String.valueOf(mxList.getList().size()) : String.valueOf(mxList.getBeginIndex() + PAGE_SIZE)));
                lbTotalCount.setText(String.valueOf(mxList.getList().size()));
            }
        });
    }
	
    /**
     * Returns when everything fits on one page or when the next page would start at or past the
     * end; with 120 rows, offset 50 moves to 100 but 100 stays.
     */
    protected void loadNextPage() {
        if (mxList.getList().size() == mxList.getPageList().size()) {
            return;
        }
        if (mxList.getBeginIndex() + PAGE_SIZE >= mxList.getList().size()) {
            return;
        }
        if (mxList.getBeginIndex() + PAGE_SIZE < mxList.getList().size()) {
            mxList.setBeginIndex(mxList.getBeginIndex() + PAGE_SIZE);
        }
        // lstnModel runs refreshList for the new offset; dragFlag makes the drag filter consume
        // further drags until the mouse is released.
        lstnModel.invalidated(null);
        dragFlag = true;
    }

    /**
     * Steps back one page but never below zero: 100 goes to 50 and 30 goes to 0.
     */
    protected void loadPrevPage() {
        if (mxList.getList().size() == mxList.getPageList().size()) {
            return;
        }
        if (mxList.getBeginIndex() == 0) {
            return;
        }
        if (mxList.getBeginIndex() - PAGE_SIZE < 0) {
            mxList.setBeginIndex(0);
        } else {
            mxList.setBeginIndex(mxList.getBeginIndex() - PAGE_SIZE);
        }
        lstnModel.invalidated(null);
        dragFlag = true;
    }

	@PreDestroy
	protected void preDestroy() {
		searchText.textProperty().removeListener(listenerSearch);
		getModel().changedProperty().removeListener(lstnModel);
	}

	@FXML
	protected void initialize() {
		tableView.setSortPolicy(DEFAULT_SORT_POLICY);
		
		searchText.textProperty().addListener(listenerSearch);
		getModel().changedProperty().addListener(lstnModel);

		createTableView();

		refresh();
		

		// drag event
		tableView.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
			// Only drags on the scroll bar count; they are handled at most once every 100 ms and
			// only when the bar value changed.
			if (event.getTarget().toString().contains("ScrollBarSkin")) {
				if (dragFlag) {
					event.consume();
				}
				if (bar == null) {
					bar = (ScrollBar) tableView.lookup(".scroll-bar:vertical");
				}
				if (bar.getValue() == lastPosition) {
					return;
				}
				long current = System.currentTimeMillis();
				if (System.currentTimeMillis() - lastDragTime < 100) {
					return;
				}
				lastDragTime = current;
				// Dragging upward into the top tenth of the bar loads the previous page; dragging
				// downward into the bottom tenth loads the next one.
				if (bar.getValue() < lastPosition) {
					if (bar.getValue() <= bar.getMax() * 0.1) {
						loadPrevPage();
					}
				} else {
					if (bar.getValue() >= bar.getMax() * 0.9) {
						loadNextPage();
					}
				}
				lastPosition = bar.getValue();
			}
		});

		// drag event
		tableView.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
			dragFlag = false;
		});

		// scroll event
		tableView.setOnScroll(ob -> {
			// Wheel scrolling moves at most one page per second; a positive deltaY goes back a
			// page, anything else goes forward.
			long now = System.currentTimeMillis();
			if (now - lastLoadTime < 1000) {
				return;
			}
			lastLoadTime = now;
			if (bar == null) {
				bar = (ScrollBar) tableView.lookup(".scroll-bar:vertical");
			}
			if (ob.getDeltaY() > 0) {
				// The count label tells the first and last pages apart: "1-" marks the first page,
				// and an ending of "-" plus the total marks the last.
				if (lbCurrentCount.getText().startsWith("1-")) {
					return;
				}
				loadPrevPage();
				bar.setValue(1);
			} else {
				if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText())) {
					return;
				}
				loadNextPage();
				bar.setValue(0);
			}

		});

		// previous page click
		lbPrevPage.setOnMouseClicked(event -> {
			if (bar == null) {
				bar = (ScrollBar) tableView.lookup(".scroll-bar:vertical");
			}

			if (lbCurrentCount.getText().startsWith("1-")) {
				return;
			}
			loadPrevPage();
			bar.setValue(0);
		});

		// next page click
		lbNextPage.setOnMouseClicked(event -> {
			if (bar == null) {
				bar = (ScrollBar) tableView.lookup(".scroll-bar:vertical");
			}
			if (lbCurrentCount.getText().endsWith("-" + lbTotalCount.getText())) {
				return;
			}
			loadNextPage();
			bar.setValue(0);
		});

        tableView.setOnMouseEntered(event -> {
            Node menuButton = tableView.lookup(".show-hide-columns-button");
            // The id "check" marks the column menu button once its handlers are set, so later
            // mouse entries do not add them again.
            if (!"check".equals(menuButton.getId())) {
                menuButton.setOnMousePressed(e -> {
                    MEvent mEvent = new MEvent();
                    mEvent.put("data", tableView);
                    // Pressing the column menu button publishes the table under the key "data"
                    // with the topic CHANGE_TABLE_COLUMN.
                    es.sendEvent(MxTopic.CHANGE_TABLE_COLUMN, mEvent);
                    event.consume();
                });
                menuButton.setOnMouseReleased(e -> {
                    event.consume();
                });
                menuButton.setId("check");
            }
        });
	}

	/**
	 * 排序规则
	 */
	protected void sort() {
		try {
		    // defaultSort runs first, then the columns in the table's sort order are applied on
		    // top of it.
		    defaultSort();
			ObservableList<TableColumn<T, ?>> sortOrder = tableView.getSortOrder();
			for (int i = sortOrder.size() - 1; i >= 0; i--) {
				TableColumn<T, ?> column = sortOrder.get(i);
				// Each column in sort order re-sorts the whole list, applied from last to first; with
				// a stable sort the first column in sort order ends up as the primary key.
				mxList.getList().sort((o1, o2) -> {
					try {
						Class<E> clazz = (Class<E>) types[0];
						// Compares by the E getter named "get" plus the capitalized column id, so
						// a column with id "name" reads getName.
						Method method = clazz.getMethod("get" + capitalize(column.getId()));
						Object s1 = method.invoke(o1);
						Object s2 = method.invoke(o2);
						// A Number on either side selects numeric order, an MxNode on the left
						// selects node order, and anything else is cast to String.
						if (s1 instanceof Number || s2 instanceof Number) {
							return compareNumber(column, s1, s2);
						} else if (s1 instanceof MxNode) {
							return compareMxNode(column, s1, s2);
						} else {
							return compareString(column, s1, s2);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return 0;
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String capitalize(String name) {
		char[] cs = name.toCharArray();
		// Subtracts 32 from the first char, which turns a lowercase ASCII letter into uppercase:
		// 'n' (110) becomes 'N' (78).
		cs[0] -= 32;
		return String.valueOf(cs);
	}

	public static int compareString(TableColumn<?, ?> column, Object s1, Object s2) {
		String sort1 = (String) s1;
		String sort2 = (String) s2;

		// Ascending order puts null first and orders by length before content, so "9" comes before
		// "10" and "b" before "ab"; descending order reverses both.
		if (column.getSortType() == TableColumn.SortType.ASCENDING) {
			if (s1 == null && s2 != null) {
				return -1;
			}
			if (s2 == null && s1 != null) {
				return 1;
			}
			if (s2 == null && s1 == null) {
				return 0;
			}
			if (sort1.length() == sort2.length()) {
				return sort1.compareTo(sort2);
			} else if (sort1.length() > sort2.length()) {
				return 1;
			} else {
				return -1;
			}
		} else {
			if (s1 == null && s2 != null) {
				return 1;
			}
			if (s2 == null && s1 != null) {
				return -1;
			}
			if (s2 == null && s1 == null) {
				return 0;
			}
			if (sort1.length() == sort2.length()) {
				return sort2.compareTo(sort1);
			} else if (sort2.length() > sort1.length()) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Orders by each node's getValue through compareTo, reversed for descending order.
	 */
	public static int compareMxNode(TableColumn<?, ?> column, Object s1, Object s2) {
		MxNode m1 = MxNode.class.cast(s1);
		MxNode m2 = MxNode.class.cast(s2);

		if (column.getSortType() == TableColumn.SortType.ASCENDING) {
			return m1.getValue().compareTo(m2.getValue());
		} else {
			return m2.getValue().compareTo(m1.getValue());
		}
	}

	public static int compareNumber(TableColumn<?, ?> column, Object s1, Object s2) {
		Number n1 = Number.class.cast(s1);
		Number n2 = Number.class.cast(s2);

		if (n1 == null || n2 == null) {
			int c = n1 == null ? (n2 == null ? 0 : -1) : 1;
			return column.getSortType() == TableColumn.SortType.ASCENDING ? c : -c;
		}

		// Compares as doubles, so in ascending order Integer 3 comes after Double 2.5.
		if (column.getSortType() == TableColumn.SortType.ASCENDING) {
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		} else {
			return Double.compare(n2.doubleValue(), n1.doubleValue());
		}
	}
}
