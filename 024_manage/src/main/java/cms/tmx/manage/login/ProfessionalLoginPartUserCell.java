/*
 * Each row of the user-name drop-down is one HBox, built once per cell and reused for every item
 * the cell is later given. The label follows itemProperty by binding, so updateItem only has to
 * attach or drop that HBox. Deleting a row removes the name from the part's list and from
 * LoginConfMng, then reopens the popup.
 */
package cms.tmx.manage.login;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * 用户登录信息Cell
 */
class ProfessionalLoginPartUserCell extends ListCell<String> {
    /**
     * Built once in the constructor; updateItem only swaps it in or out.
     */
    private HBox graphic;
    final ProfessionalLoginPart owner;
    /**
     * The cell shows the user name with a delete button. Both lists are kept on the owning part.
     */
    ProfessionalLoginPartUserCell(ProfessionalLoginPart part) {
        super();
        this.owner = part;
        // 显示用户名
        Label label = new Label();
        // The binding means a recycled cell shows its new item with no text handling in
        // updateItem.
        label.textProperty().bind(itemProperty());
        label.setMaxWidth(Double.POSITIVE_INFINITY);
        // This handler only hides the popup and sets no value itself.
        label.setOnMouseClicked(evt -> {
            owner.combUserID.hide();
        });
        // Every cell construction sets the same row count of 5.
        part.combUserID.setVisibleRowCount(5);
        // 删除图标
        Button btnDel = new Button("");
        btnDel.setOnAction(evt -> {
            // Captured first, so the same name is removed from both lists below.
            String item = getItem();
            // 若当前选中的Cell被删除，清空输入
            if (this.isSelected()) {
                owner.combUserID.getSelectionModel().select(null);
            }
            // Remove from the part's list and the stored config list, then store the part's list
            // back so both end up the same.
            owner.userList.remove(item);
            owner.lcm.getUserList().remove(item);
            owner.lcm.setUserList(owner.userList);
            // Hiding and then showing reopens the popup so it lays out again at the new, shorter
            // size.
            owner.combUserID.hide();
            owner.combUserID.show();
        });
        graphic = new HBox(label, btnDel);
        // Unbounded label width together with Hgrow ALWAYS gives the label the row's free space,
        // which pushes the button to the right edge.
        HBox.setHgrow(label, Priority.ALWAYS);
        // GRAPHIC_ONLY stops ListCell from also drawing the item text beside the HBox.
        this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        // The super call comes first so that the item and empty state are set before the graphic
        // is chosen.
        super.updateItem(item, empty);
        // Empty cells drop the graphic, so recycled rows show no stale label or delete button.
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(graphic);
        }
    }

}
