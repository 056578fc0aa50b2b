/*
 * Turns a JavaFX ComboBox into a multi-select list with a checkbox per row and a text filter.
 * initCellFactroy installs cells that flip an item's selected flag on mouse press and draw a
 * CheckBox and Label cached per item id. It also sets a skin that keeps the popup open. initData
 * fills the full list and the shown list, selects every item, and refilters the shown list from
 * the full list on each editor text change. An item whose shown name contains CHECK_ALL acts as
 * check-all, kept in step with the other items by per-item listeners guarded by flag.
 */
package cms.tmx.control.combobox;

import cms.tmx.javafx.MxList;
import cms.tmx.javafx.obj.MxChgSelObj;

import javafx.scene.control.skin.ComboBoxListViewSkin;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.Observable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ComboBoxCheckModel<T extends MxChgSelObj> {

	private ComboBox<T> comboBox;

	/**
	 * Items currently shown in the popup; the editor text listener refills it from filterList.
	 */
	private MxList<T> mlist = new MxList<>();

	/**
	 * Full item list from initData; filtering and check-all both work on it, so items hidden by
	 * the filter are checked or cleared too.
	 */
	private List<T> filterList = new LinkedList<>();

	/**
	 * Each id keeps one CheckBox, Label and HBox, reused by whichever cell shows that item; items
	 * that share an id share these nodes.
	 */
	private Map<String, CheckBox> mapCheckBox = new HashMap<>();

	private Map<String, Label> mapLabel = new HashMap<>();

	private Map<String, HBox> mapHbox = new HashMap<>();

	/**
	 * Last item registered per id, compared by identity so the bidirectional binding and the
	 * listener are added once per item object.
	 */
	private Map<String, T> mapItem = new HashMap<>();

    /**
     * False while a listener is mass-changing selections, so the changes it triggers do not run
     * the check-all logic again.
     */
    private boolean flag  = true ;

    /**
     * Marks the check-all item by a substring match on its shown name.
     */
    private static final String CHECK_ALL = "全选";

	public ComboBoxCheckModel(ComboBox<T> comboBox) {
		this.comboBox = comboBox;
	}

	public void initCellFactroy() {
		comboBox.setVisibleRowCount(10);
		comboBox.setCellFactory(value -> new ListCell<T>() {

			{
				// The press is consumed, so the CheckBox never receives the click; the toggle goes
				// through the item's selected property, which the CheckBox is bound to.
				addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
					getItem().setSelected(!getItem().isSelected());
					e.consume();
				});
				setPrefWidth(200);
			}

			@Override
			protected void updateItem(T item, boolean empty) {

				super.updateItem(item, empty);

				if (item != null) {

					Label label = mapLabel.get(item.getId());

					if (label == null) {
						label = new Label();
						mapLabel.put(item.getId(), label);
					}

					CheckBox cBox = mapCheckBox.get(item.getId());

					if (cBox == null) {
						cBox = new CheckBox();
						mapCheckBox.put(item.getId(), cBox);
					}

					HBox graphic = mapHbox.get(item.getId());

					if (graphic == null) {
						graphic = new HBox(cBox, label);
						mapHbox.put(item.getId(), graphic);
					}

					label.setMaxWidth(Double.POSITIVE_INFINITY);
					HBox.setHgrow(label, Priority.ALWAYS);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					// The binding and listener below are added only the first time a cell shows this
					// item, so an item scrolled into view several times keeps a single listener.
					label.textProperty().bind(item.showNameProperty());
					if (mapItem.get(item.getId()) != item) {
					mapItem.put(item.getId(), item);
					cBox.selectedProperty().bindBidirectional(item.selectedProperty());

                    // Runs for changes from any source (cell press, CheckBox, or the check-all
                    // loops below), which is why each branch checks flag first.
                    item.selectedProperty().addListener((ob,oldV,newV)->{

                        if(newV){
                            // Any item whose shown name contains the check-all text acts as "check
                            // all"; selecting it checks every item, including those not yet
                            // rendered.
                            if(item.showNameProperty().get().contains(CHECK_ALL)){
                                if(flag){
                                    flag = false ;
                                    filterList.forEach(it -> it.setSelected(true));
                                    flag = true ;
                                }

                            }else{
                                if(flag){
                                    flag =false ;
                                    // Compares all items in filterList with checked shown items:
                                    // with 6 items and 5 of them checked, 6 - 5 == 1 selects the
                                    // check-all item.
                                    if(filterList.size() - getCheckItems().size() == 1){
                                        mlist.getList().forEach(it -> {
                                            if(it.showNameProperty().get().contains(CHECK_ALL) && !it.isSelected()){
                                                it.setSelected(true);
                                            }
                                        });
                                    }
                                    flag = true ;
                                }

                            }

                        }else{

                            if(item.showNameProperty().get().contains(CHECK_ALL)){
                                if(flag){
                                    flag = false ;
                                    filterList.forEach(it -> it.setSelected(false));
                                    flag = true ;
                                }

                            }else{
                                // Unchecking an ordinary item clears the check-all item, searched
                                // only among the shown items in mlist.
                                if(flag){
                                    flag = false ;
                                    mlist.getList().forEach(it->{
                                        if(it.showNameProperty().get().contains(CHECK_ALL) && it.isSelected()){
                                            it.setSelected(false);
                                        }
                                    });
                                    flag = true ;
                                }

                            }

                        }

                    });
					}
					setGraphic(graphic);

				} else if (item == null || empty) {
					setGraphic(null);
				}
			}
		});

		// Keeps the popup open after a click so several items can be toggled in a row.
		comboBox.setSkin(new ComboBoxListViewSkin<T>(comboBox) {
			protected boolean isHideOnClickEnabled() {
				return false;
			}
		});
	}

	/**
	 * @param pd : 输入内容后,需要对已经在ObservableList<T> 或者 filterList中的值进行判断,如果包含就加入 ObservableList mlist中
	 */
	public void initData(List<T> src, Predicate<T> pd, Comparator<T> cp) {
		// Sorts the caller's list in place and marks every item selected, so everything starts
		// checked.
		Collections.sort(src, cp);
		src.forEach(item -> item.setSelected(true));
		mlist.addAll(src);

		filterList.addAll(src);

		comboBox.setItems(mlist.getList());

		// Clearing the text on focus loss fires the text listener below.
		comboBox.getEditor().focusedProperty().addListener((ob, oldV, newV) -> {
			if (!newV) {
				comboBox.getEditor().setText("");
			}

		});

		// 内容修改监听器
		comboBox.getEditor().textProperty().addListener((Observable it) -> {
			// 输入框没有内容,并且还不处于聚焦状态
			if (comboBox.getEditor().getText().isEmpty() && !comboBox.isFocused()) {
				// 将原始值全部加入到显示的mlist
				mlist.update(filterList, item -> true);
				Collections.sort(mlist.getList(), cp);
				return;
			}

			// 输入框 ,有内容,或者在聚焦状态

			mlist.update(filterList, pd);
			Collections.sort(mlist.getList(),cp);
			comboBox.hide();
			comboBox.show();
		});

	}

	public List<T> getCheckItems() {
		// Returns a filtered view of the shown items, so items hidden by the current filter are
		// not counted.
		return comboBox.getItems().filtered(item -> item.isSelected());
	}

	public MxList<T> getMlist() {
		return mlist;
	}

	public void setMlist(MxList<T> mlist) {
		this.mlist = mlist;
	}

	public List<T> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<T> filterList) {
		this.filterList = filterList;
	}

}
