/*
 * Sets up a JavaFX ComboBox as a single-choice list with a checkbox per row and a text filter.
 * Pressing a row flips its item's selected flag and clears every other item in the full list.
 * initData fills the shown and full lists without changing selections. When the editor loses focus
 * it shows the id of the first checked item. A press in the editor reopens the popup, and text
 * changes refilter the shown list with pd.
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

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ComboBoxModel<T extends MxChgSelObj> {

    private ComboBox<T> comboBox;

    /**
     * Items currently shown; refilled from filterList on each editor text change.
     */
    private MxList<T> mlist = new MxList<>();

    /**
     * Full item list, including items hidden by the filter; used to clear other selections.
     */
    private List<T> filterList =  new LinkedList<>();


    /**
     * Each id keeps one CheckBox, Label and HBox, reused by any cell that shows that item.
     */
    private Map<String,CheckBox> mapCheckBox = new HashMap<>();


    private Map<String,Label> mapLabel = new HashMap<>();


    private Map<String,HBox> mapHbox = new HashMap<>();


    private boolean flag  = true ;


    public ComboBoxModel(ComboBox<T> comboBox){
        this.comboBox = comboBox ;
    }

    public void initCellFactroy(){
        comboBox.setVisibleRowCount(10);
        comboBox.setCellFactory(value -> new ListCell<T>(){

            {
             addEventFilter(MouseEvent.MOUSE_PRESSED,e ->{
                 // Toggles first, then clears the others, so pressing the already checked item
                 // unchecks it and leaves nothing selected.
                 getItem().setSelected(!getItem().isSelected());

                 // filterList看到的是全部的数据状态,所要想选择只允许选择一个,必需将全部的选择状态都清除,仅将当前对象的状态进行修改即可

                 filterList.forEach(it -> {
                     // Comparison is by id, so every other item with a different id is cleared;
                     // filterList covers all items, including those hidden by the filter.
                     if( !getItem().getId().equals(it.getId())) {
                         it.setSelected(false);
                     }
                 });

                 e.consume();
                } );

               setPrefWidth(200);
            }


            @Override
            protected void updateItem(T item, boolean empty) {

                super.updateItem(item, empty);

                if(item != null){

                    Label label = mapLabel.get(item.getId());

                    if(label == null){
                        label = new Label();
                        mapLabel.put(item.getId(),label);
                    }

                    CheckBox cBox = mapCheckBox.get(item.getId());

                    if(cBox == null){
                        cBox = new CheckBox();
                        mapCheckBox.put(item.getId(),cBox);
                    }


                    HBox graphic = mapHbox.get(item.getId());

                    if(graphic == null){
                        graphic = new HBox(cBox,label);
                        mapHbox.put(item.getId(),graphic);
                    }

                    label.setMaxWidth(Double.POSITIVE_INFINITY);
                    HBox.setHgrow(label,Priority.ALWAYS);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    // Keeps the cached CheckBox for this id and the item's selected flag in step
                    // both ways.
                    cBox.selectedProperty().bindBidirectional(item.selectedProperty());
                    label.textProperty().bind(item.showNameProperty());

                    setGraphic(graphic);
                }else if(item == null || empty ){
                    setGraphic(null);
                }

            }
        });

        // Keeps the popup open after a click.
        comboBox.setSkin(new ComboBoxListViewSkin<T>(comboBox){
            protected boolean isHideOnClickEnabled() {
                return false;
            }
        });
    }



    /**
     *
     * @param cp : 比较器
     */

    public void initData(List<T> src, Predicate<T> pd, Comparator<T> cp) {

        // Sorts the caller's list in place; each item keeps the selected state it already has.
        Collections.sort(src, cp);
        mlist.addAll(src);

        filterList.addAll(src);

        comboBox.setItems(mlist.getList());

        comboBox.getEditor().focusedProperty().addListener((ob,oldV,newV)->{
            if(!newV) {
                // Uses the first checked item among the shown items; with none checked the editor
                // text is left unchanged. Setting the text fires the text listener below.
                if(getCheckItems().size() > 0){
                    comboBox.getEditor().setText(((MxChgSelObj)getCheckItems().get(0)).getId());
                }
            }

        });


        // 增加鼠标按下弹出事件,因为在 focusListener事件中,将选中的显示为自己的code,则再次点击时将不再查看全部列表
        comboBox.getEditor().addEventFilter(MouseEvent.MOUSE_PRESSED,e ->{
            // Opens only when the shown list has items.
            if(mlist.getList().size() > 0){
                comboBox.show();
            }

        });

        // 内容修改监听器
        comboBox.getEditor().textProperty().addListener((ob,oldV,newV) -> {


            // 输入框没有内容,并且还不处于聚焦状态
            if(comboBox.getEditor().getText().isEmpty() && !comboBox.isFocused()){
                //将原始值全部加入到显示的mlist
                mlist.update(filterList,item -> true );
                Collections.sort(mlist.getList(), cp);
                return ;
            }

            // 输入框 ,有内容,或者在聚焦状态

            mlist.update(filterList,pd);
            Collections.sort(mlist.getList(), cp);
            comboBox.hide();
            // Reopens the popup only while the editor has focus, so the id written on focus loss
            // does not pop it open.
            if(comboBox.getEditor().isFocused()){
                comboBox.show();
            }

        });

    }


    public List<T> getCheckItems(){
        // Returns a filtered view of the shown items only.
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
