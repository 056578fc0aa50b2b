/*
 * Turns a ComboBox into a multi-select list of check boxes and shows the checked entries as text
 * in a Label. Every tick or untick goes into listChecked, the single shared list of checked items.
 * A listener on that list rewrites the Label and, when the first item is checked, disables the
 * entries that cannot be combined with it for the exchange selected in cmbExc. Pressing the Label
 * opens or closes the popup, and the custom skin keeps the popup open while boxes are clicked.
 * initCellFactory has to run before check, because it empties listChecked.
 */
package cms.tmx.manage.models;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;

import javafx.scene.control.skin.ComboBoxListViewSkin;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class HedgeFlagCmbModel {

    /**
     * Shared state for the cells, the Label listener and check; its order is the order in which
     * items were checked, and that order decides the Label text.
     */
    private ObservableList<MxNodePwf> listChecked = FxUtils.newList();
    /**
     * Tracks whether the Label last opened the popup, so the next press on the Label closes it.
     */
    boolean flag = false;
    /**
     * True while no entry restriction is applied; the listener sets it false when it restricts the
     * list and back to true once the list is empty again.
     */
    private boolean bool = true;

    @PostConstruct
    public void init() {

    }

    public void initCellFactory(ComboBox<MxNodePwf> cmb, Label lbShow, ComboBox<MxNode> cmbExc) {
        // Clears ticks left from earlier use before the listeners are attached, so any default
        // ticks must be added with check afterwards.
        listChecked.clear();
        setLabelTimely(lbShow, cmb, cmbExc);
        setCellFactory(cmb);
    }

    /**
     * 定义复选框内容
     */
    private void setCellFactory(ComboBox<MxNodePwf> cmb) {
        /**
         * 1、定义Cell的界面为HBox，HBox中放置CheckBox和Label
         * 2、自定义List中每个Row的事件，以便监听事件过滤到checkBox的事件（即Row的MOUSE_PRESSED要过滤掉之后，先处理checkBox的事件，其实这个被自定义消费掉的，Row是捕获不到的）
         * 3、设置SKIN并且复写isHideOnClickEnabled()返回false，这样才可以让CMB在鼠标点击复选框的时候不隐藏cmb弹框
         */
        cmb.setCellFactory(listView -> new ListCell<MxNodePwf>() {

            private HBox graphic = new HBox();
            CheckBox cBox = new CheckBox();
            Label label = new Label();

            private MxNodePwf item;

            {
                label.setMaxWidth(Double.POSITIVE_INFINITY);
                // 自定义事件 override ListCell隐含的事件——事件过滤掉后，ListCell的默认事件click就不触发了，所以其subNode的check点击事件就触发了
                addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                    // A disabled box ignores the press, but the event is still consumed below.
                    if (!cBox.isDisable()) {
                        cBox.setSelected(!cBox.isSelected());//触发boolean改变
                        if (cBox.isSelected()) {
                            listChecked.add(item);
                        } else {
                            // Unticking also clears the defaulted flag, so a later updateItem does
                            // not tick the item again from that flag.
                            listChecked.remove(item);
                            item.setDefaluted(false);
                        }
                    }
                    // Consuming the press stops the ListCell's own click handling, so the combo
                    // does not select the row and the box toggle above is the only effect.
                    event.consume();
                });
                graphic.getChildren().setAll(cBox, label);
                HBox.setHgrow(label, Priority.ALWAYS);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(MxNodePwf item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    // Each update takes the current item, its label text and its tick.
                    this.item = item;

                    label.setText(item.getValue());

                    // The tick is shown when the item is a default or is already in listChecked,
                    // because cells are reused as the list scrolls.
                    cBox.setSelected(item.isDefaluted() || listChecked.contains(item));

                    cBox.setDisable(item.isDisable());
                    // A shown tick also marks the item as selected; an item that is not ticked
                    // keeps its selected flag unchanged.
                    if (cBox.isSelected()) {
                        item.setSelected(true);
                    }

                }
                // Empty cells drop the graphic, so a reused cell shows nothing.
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(graphic);
                }
            }

        });

        // With hide-on-click off, clicks inside the popup do not close it, so several boxes can be
        // ticked in one opening.
        cmb.setSkin(new ComboBoxListViewSkin<MxNodePwf>(cmb) {
            {
                setHideOnClick(false);
            }
        });
    }

    /**
     * 给Label定义显示内容，以及及时监控鼠标点击事件
     */
    private void setLabelTimely(Label label, ComboBox<MxNodePwf> cmb, ComboBox<MxNode> cmbExc) {
        /**
         * 用事件监听，
         * 1、点击Label时切换cmb的show和hide
         *  （click事件会改变一次上一次的shown和hidden事件的flag，正好对应cmb本身的打开关闭事件）
         * 2、listChecked的监听器里面的Label.setText()会改变Label的显示文本
         */
        label.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {

            // Each press on the Label flips the popup between shown and hidden.
            if (flag) {
                cmb.hide();
                flag = false;
            } else {
                cmb.show();
                flag = true;
            }
            event.consume();
        });

        label.focusedProperty().addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
            // Losing focus resets the toggle, so the next press on the Label shows the popup
            // again.
            if (!newValue) {
                flag = false;
            }
        });

        listChecked.addListener((InvalidationListener) observable -> {
            String str = listChecked.toString();
            // The list's toString gives "[a, b]"; removing the first and last characters leaves
            // "a, b", and an empty list leaves "".
            label.setText(str.substring(1, str.length() - 1));
            // When the list empties, every entry is enabled again and the next first check may
            // apply a new restriction.
            if (listChecked.size() == 0) {
                cmb.getItems().forEach(node -> node.setDisable(false));
                bool = true;
            }

            if (bool && listChecked.size() == 1) {
                // The restriction is applied only for the first checked item, so cmbExc must have
                // a value by then. Example: raw "2" with exchange "CCFX" gives "2", so only
                // entries whose raw text is part of "2" stay enabled; with any other exchange the
                // result is "1248", and entries with raw 1, 2, 4 or 8 stay enabled.
                String type = getExcTypeDesc(listChecked.get(0).getRaw(), cmbExc.getValue().getRaw());
                cmb.getItems().forEach(node -> node.setDisable(!type.contains(node.getRaw())));
                bool = false;
            }
        });
    }

    /**
     * Marks a value as a default tick, enabled only when enable is true, and adds it to the
     * checked list.
     */
    public void check(MxNodePwf defaultValue, boolean enable) {
        defaultValue.setDefaluted(true);
        defaultValue.setDisable(!enable);
        filter(defaultValue);
    }

    public ObservableList<MxNodePwf> getCheckItems() {
        return listChecked;
    }

    private void filter(MxNodePwf node) {
        // The contains check stops a repeated default from being added twice and shown twice in
        // the Label.
        if (!listChecked.contains(node)) {
            listChecked.add(node);
        }
    }

    private static String getExcTypeDesc(String hedge, String cmbExc) {
        if ("1".contains(hedge) && cmbExc.equals("CCFX")) {
            return "1";
        }
        if ("2".contains(hedge) && cmbExc.equals("CCFX")) {
            return "2";
        }
        if ("4".contains(hedge) && cmbExc.equals("CCFX")) {
            return "4";
        }
        if ("8".contains(hedge) && cmbExc.equals("CCFX")) {
            return "8";
        }
        return "1248";
    }

}
