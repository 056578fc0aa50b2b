/*
 * Lists one user's posts in a table with a radio button on each row, and on close returns the
 * highlighted row. setInfo supplies the posts and setLastSelectPostId the id to preselect;
 * initialize reads both. initialize then builds the table, preselects that post or else the first
 * row, and wires the keys. Two listeners keep the radio group, the table selection and each Post's
 * selected flag in step.
 */
package cms.tmx.manage.login;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.Post;
import cms.tmx.javafx.MxList;

import com.jfoenix.controls.JFXRadioButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 岗位选择弹窗
 */
@Creatable
public class SelectPostDialog extends DialogObj {
    @FXML
    private TableView<Post> tablePost;
    @FXML
    private TableColumn<Post, JFXRadioButton> colRadio;
    @FXML
    private TableColumn<Post, String> colUser;
    @FXML
    private TableColumn<Post, String> colParty;

    private String lastSelectPostId;
    private Button btnSure;
    private ToggleGroup group = new ToggleGroup();
    private Map<Post, JFXRadioButton> radios = new HashMap<>();
    private MxList<Post> mlist = new MxList<>();


    private Post post;
    private String userId;


    @Override
    public void onFinished(ButtonType bt) {
        // Captures the highlighted row whichever button closed the dialog. getPost returns null
        // before this runs.
        post = tablePost.getSelectionModel().getSelectedItem();
    }

    /**
     * 初始化事件
     */
    public void initialize() {
        createTable();
        // 拦截TAB键事件
        tablePost.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.TAB.equals(event.getCode())) {
                int index = tablePost.getItems().indexOf(tablePost.getSelectionModel().getSelectedItem());
                // Wraps at the end: with 3 rows and index 2 selected, 2 + 1 == 3 picks row 0. With
                // no selection, indexOf gives -1, so row 0 is picked too.
                tablePost.getSelectionModel().select(index + 1 == tablePost.getItems().size() ? 0 : index + 1);
                // Deferred so the table regains focus after the Tab press has been processed.
                Platform.runLater(() -> tablePost.requestFocus());
            } else if (KeyCode.ENTER.equals(event.getCode())) {
                // btnSure comes from setBtnSure and must be set before Enter is pressed.
                btnSure.fire();
            }
        });

        boolean selectLast = false;
        for (Post p : mlist.getList()) {
            if (!p.getId().equals(lastSelectPostId)) {
                continue;
            }
            // The toggle listeners are not attached yet, so this flag is what makes
            // setJFXRadioButton draw this post's radio as checked.
            p.setSelected(true);
            tablePost.scrollTo(p);
            tablePost.getSelectionModel().select(p);
            selectLast = true;
            break;
        }
        if (!selectLast) {
            tablePost.scrollTo(0);
            tablePost.getSelectionModel().select(0);
            // Assumes the list holds at least one post, since the selected item is dereferenced
            // here.
            tablePost.getSelectionModel().getSelectedItem().setSelected(true);
        }

        Platform.runLater(() -> tablePost.requestFocus());

        // Keeps each post's selected flag equal to its radio state and moves the table selection
        // to the checked row.
        group.selectedToggleProperty().addListener((ob, old, now) -> {
            if (old != null) {
                Post oldPost = Post.class.cast(old.getUserData());
                oldPost.setSelected(false);
            }
            if (now == null) {
                return;
            }
            Post nowPost = Post.class.cast(now.getUserData());
            nowPost.setSelected(true);
            tablePost.getSelectionModel().select(nowPost);
        });
        // Mirrors the table selection back to the radios. The two listeners stop calling each
        // other once the value is already current, and a null row clears the toggle.
        tablePost.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            group.selectToggle(radios.get(now));
        });
    }

    /**
     * 初始化表格
     */
    private void createTable() {
        TableUtils.initValueFactory(tablePost);
        colRadio.setCellValueFactory(data -> setJFXRadioButton(data.getValue()));
        colUser.setCellValueFactory(data -> new ReadOnlyStringWrapper(userId));
        tablePost.setItems(mlist.getList());
        tablePost.setPlaceholder(new Label());
    }

    private ReadOnlyObjectWrapper<JFXRadioButton> setJFXRadioButton(Post post) {
        // Runs whenever the column asks for a cell value, so a fresh radio can replace an earlier
        // one for the same post in radios.
        JFXRadioButton radio = new JFXRadioButton();
        radio.setToggleGroup(group);
        radio.setUserData(post);
        radios.put(post, radio);
        if (post.isSelected()) {
            radio.setSelected(true);
        }
        return new ReadOnlyObjectWrapper<>(radio);
    }

    public Post getPost() {
        return post;
    }

    /**
     * 设置用户和岗位信息
     * @param userId
     * @param list
     */
    public void setInfo(String userId, List<Post> list) {
        this.userId = userId;
        mlist.update(list);
    }

    public Button getBtnSure() {
        return btnSure;
    }

    public void setBtnSure(Button btnSure) {
        this.btnSure = btnSure;
    }

    public String getLastSelectPostId() {
        return lastSelectPostId;
    }

    public void setLastSelectPostId(String lastSelectPostId) {
        this.lastSelectPostId = lastSelectPostId;
    }

}
