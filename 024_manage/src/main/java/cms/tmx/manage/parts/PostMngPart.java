/*
 * A JavaFX controller for managing posts: a tree of parties on the left, and a table of the
 * selected party's posts that is narrowed by a search field. When the view opens, an empty
 * placeholder root is installed and the party tree is loaded on the executor, then the root
 * party's posts are queried. Each query fills filterList with the full result, and the filter
 * predicate pd copies the matching posts into mlist, which backs the table. The operation column
 * opens the update dialog or toggles a post's status, depending on right flags set by checkRights.
 * After every change, refreshTable reloads the posts and reselects selectTablePost.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.factory.PostFactory;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostMngPart extends MxPart {

  @FXML
  private TreeView<Party> treeParty;

  @FXML
  private TableView<Post> tablePost;

  @FXML
  private TextField txtSearch;

  @FXML
  private TableColumn<String, String> index;
  @FXML
  private TableColumn<Post, String> partyName;

  @FXML
  private TableColumn<Post, String> desc;

  @FXML
  private TableColumn<Post, String> creator;

  @FXML
  private TableColumn<Post, String> updater;

  @FXML
  private TableColumn<Post, String> authUser;

  @FXML
  private Button btnAdd;

  @FXML
  private Button btnQuery;

  @FXML
  private TableColumn<Post, String> colOpera;

  @Inject
  private PartyTreeModel partyTree;

  @Inject
  private PostMngServiceImpl postMng;

  @Inject
  private PartyMngServiceImpl partyMng;

  @Inject
  private MObjFactory of;

  @Inject
  private DialogFactory df;

  @Inject
  private MxAlert mAlert;

  @Inject
  private ExecutorService exe;
  
  @Inject
  private IUiRightService model;
  
  @Inject
  private UserMngServiceImpl userMng;

  @Inject
  private PartyFactory pFactory;

  /**
   * The post to reselect and scroll to after a reload; it is set by table clicks, by add() from
   * the new post's detail and by the status label, and cleared when a different party is clicked.
   */
  private Post selectTablePost;

  /**
   * The party whose posts are shown; it stays null until a tree click or afterTableRestore, and
   * refreshTable and refresh do nothing useful while it is null.
   */
  private TreeItem<Party> selectTreeParty;

  /**
   * mlist holds the filtered rows the table shows, while filterList keeps the full, unfiltered
   * result of the last query so that a new search text can be reapplied without querying again.
   */
  private MxList<Post> mlist = new MxList<>();

  private List<Post> filterList = new LinkedList<>();

  private static final Logger logger = LogManager.getLogger(PostMngPart.class);

  private static final String IS_ENABLE_POST = "是否启用该职位";
  private static final String IS_DISABLE_POST = "是否停用该职位";

  /**
   * Keeps a post when its name or its id contains the trimmed search text; empty text matches
   * every post, because contains("") is true. Example: the text " P01 " becomes "P01" and matches
   * the id "P0100".
   */
  private Predicate<Post> pd = (Post post)->{
    String idName = txtSearch.getText().trim();
    if (!post.getName().contains(idName) &&
        !post.getId().contains(idName)) { return false; }
    return true;
  };

  /**
   * Runs on each change of the search text: it refilters the whole filterList through pd and then
   * re-sorts by the table's current sort order.
   */
  private InvalidationListener postModel = (ob)->{
    mlist.update(filterList, pd);
    tablePost.sort();
  };
  
  /**
   * These flags are read when each OperaCell is constructed, so they only affect cells built after
   * checkRights has set them.
   */
  private boolean settingFlag = false;
  
  private boolean statusFlag = false;

  @FXML
  public void initialize() {
    // The bind, table and rights setup below runs at once on the UI thread, before the background
    // tree load has finished.
    TreeItem<Party> root = initRoot();
    // Loading the tree runs on the executor; the tree update and the first post list are posted
    // to the UI thread, in that order. The root item is installed first so the tree already has
    // a root while the load is pending.
    exe.execute(()->{
      initTree(root);
      Platform.runLater(()->query(root.getValue().getId()));
    });
    bind();
    createTableView();
    checkRights();
  }
  
  /**
   * The placeholder party from the factory stays the tree's root object; initTree later copies the
   * loaded values into it, so the query posted by initialize reads the loaded root id.
   */
  private TreeItem<Party> initRoot(){
    TreeItem<Party> root = new TreeItem<>();
    Party party = pFactory.create();
    root.setValue(party);
    treeParty.setRoot(root);
    return root;
  }
  
  /**
   * The query button needs one right, and the add button is checked against both add and save
   * rights; settingFlag combines the listed setting rights with updatePostControl, and statusFlag
   * gates the enable/disable label.
   */
  private void checkRights() {
    model.registerCheck(btnQuery, "queryPostControl");
    model.registerCheckAll(btnAdd, "addPostControl", "savePostBasic");
    statusFlag = model.registerCheck("disablePostControl");
    settingFlag = model.registerCheck("savePostBasic", "lookPostBasic",
        "queryPostRealateAccountControl", "updatePostRealateAccountControl",
        "queryPostRealteRoleControl", "updatePostRealteRoleControl",
        "queryPostRealatePortfolioControl", "updatePostRealatePortfolioControl",
        "queryPostRealateAssetGrpControl", "updatePostRealateAssetGrpControl",
        "lookPostControl", "savePostControl"
        );
    settingFlag = settingFlag && model.registerCheck("updatePostControl");
  }
  
  /**
   * Selects the first tree row, the root, and records it, so refreshTable has a party to reload.
   */
  @Override
  protected void afterTableRestore() {
    treeParty.getSelectionModel().select(0);
    selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
  }

  /**
   * Called off the UI thread: the model load happens here, and every UI change is posted with
   * runLater. The loaded root's values and children are moved into the placeholder root, and the
   * tree refresh is posted whether or not loading failed.
   */
  private void initTree(TreeItem<Party> root) {
    try {
      TreeItem<Party> loaded = partyTree.getRoot();
      Platform.runLater(()->{
        root.getValue().update(loaded.getValue());
        root.getChildren().addAll(loaded.getChildren());
      });
    } catch (MException e) {
      Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
      logger.error("加载机构树失败", e);
    } finally {
      Platform.runLater(()->treeParty.refresh());
    }
  }

  private void bind() {
    MxNodeFactory.create("post_status", "1");
    txtSearch.textProperty().addListener(postModel);
    // The search field stays disabled while no tree item is selected.
    txtSearch.disableProperty().bind(Bindings.createBooleanBinding(()->{
      if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) { return true; }
      return false;
    }, treeParty.getSelectionModel().selectedItemProperty()));;
    // Posts are queried only when the selection differs from selectTreeParty, so clicking the
    // current party again does not reload; the remembered post is cleared because it belongs to
    // the old party.
    treeParty.setOnMouseClicked((event) -> {
      if ((treeParty.getSelectionModel().getSelectedItem() != null) &&
          (selectTreeParty != treeParty.getSelectionModel().getSelectedItem())) {
        selectTablePost = null;
        onItemClicked(treeParty.getSelectionModel().getSelectedItem());
      }
    });
    // Clicks on empty table space leave the previously remembered post unchanged.
    tablePost.setOnMouseClicked((event) -> {
      if (tablePost.getSelectionModel().getSelectedItem() != null) {
        selectTablePost = tablePost.getSelectionModel().getSelectedItem();
      }
    });
  }

  private void createTableView() {
    addViwer(tablePost);
    tablePost.setPlaceholder(new Label());
    TableUtils.initValueFactory(tablePost);
    // Resolves the party name from the tree model. On a miss, it refreshes the model once and
    // retries, and the name it finds is also written back into the Post; a party that is still
    // unknown leaves the cell empty.
    partyName.setCellValueFactory((cellData) -> {
      String partyId = cellData.getValue().getPartyId();
      Party party = partyTree.getParty(partyId);
      SimpleStringProperty flage = new SimpleStringProperty("");
      if (party == null) {
        try {
          partyTree.refresh();
          party = partyTree.getParty(partyId);
        } catch (MException e) {
          logger.error("refresh party error", e);
        }
      }
      if (party != null) {
        flage.set(party.getName());
        cellData.getValue().setPartyName(flage.get());
      }
      return flage;
    });

    // User names come from userMng, whose map query() fills in a batch before the rows are set.
    creator.setCellValueFactory((data)->userMng.getUserName(data.getValue().getCreator()));
    updater.setCellValueFactory((data)->userMng.getUserName(data.getValue().getUpdater()));
    authUser.setCellValueFactory((data)->data.getValue().authUserProperty());
    // The tooltip shows the full authorised-user text, which may be cut off in the cell.
    authUser.setCellFactory((column)-> new TooltipTableCell<Post, String>() {
        @Override
      public String tooltip() {
        return getValue() == null?null:getValue().getAuthUser();
      }
    });
    desc.setCellFactory((column)-> new AutoTableCell<>());
    colOpera.setCellFactory((column)->new OperaCell(stage, tablePost));

    // The table shows mlist's own list, so setAll and update in mlist change the visible rows
    // directly.
    tablePost.setItems(mlist.getList());
  }

  private void onItemClicked(TreeItem<Party> item) {
    selectTreeParty = item;
    query(selectTreeParty.getValue().getId());
  }

  /**
   * Returns at once for an empty party id. Creator and updater ids are gathered, duplicates
   * included, and their names are loaded in one call before the rows are set, so the name columns
   * can find them. The full list is set first, then filtered by pd, then sorted with
   * Post.compareTo.
   */
  private void query(String partyId) {
    try {
      if (partyId.isEmpty()) { return; }
      List<Post> listPost = postMng.getPostList(partyId, true);
      filterList.clear();
      List<String> listIds = new LinkedList<>();
      listPost.forEach(item-> {
        filterList.add(item);
        listIds.add(item.getCreator());
        listIds.add(item.getUpdater());
      });
      userMng.queryUserNameMap(listIds);
      mlist.setAll(filterList);
      mlist.update(filterList, pd);
      Collections.sort(mlist.getList(), (o1, o2)->o1.compareTo(o2));
    } catch (MException e) {
      Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
      logger.error(e, e);
    }
  }

  /**
   * Reloads the current party's posts and tries to reselect and scroll to the remembered post.
   */
  private void refreshTable() {
    if (selectTreeParty == null) { return; }
    query(selectTreeParty.getValue().getId());
    tablePost.getSelectionModel().select(selectTablePost);
    tablePost.scrollTo(selectTablePost);
  }

  /**
   * Rebuilds the tree from the model, replacing the root that initRoot installed. When the shown
   * party is the user's own party, the new root is selected; otherwise the stored tree item is
   * selected, and the posts are reloaded.
   */
  @FXML
  public void refresh() {
    try {
      TreeItem<Party> root = partyTree.refresh();
      treeParty.setRoot(root);
      root.setExpanded(true);
      if (selectTreeParty == null) { return; }
      if (partyMng.getUserParty().getId().equals(selectTreeParty.getValue().getId())) {
        treeParty.getSelectionModel().select(root);
      } else {
        treeParty.getSelectionModel().select(selectTreeParty);
      }
      query(selectTreeParty.getValue().getId());
      tablePost.getSelectionModel().select(selectTablePost);
      tablePost.scrollTo(selectTablePost);
    } catch (MException e) {
      mAlert.alert(AlertType.ERROR, e.getMessage());
      logger.error(e, e);
    }
  }

  /**
   * The dialog gets the selected party, or the root's party when nothing is selected. After it
   * closes, a non-empty new post id means a post was created; its detail becomes selectTablePost,
   * so the reloaded table lands on it.
   */
  @FXML
  public void add() {
    AddPostDialog obj = of.create(AddPostDialog.class);
    TreeItem<Party> treeItem =  treeParty.getSelectionModel().getSelectedItem();
    obj.setParty(treeItem == null? treeParty.getRoot().getValue() : treeItem.getValue());
    try {
      MxDialog dialog = df.create(obj, "新增职位");
      dialog.setBtnText(ButtonType.CANCEL, "关闭");
      dialog.getButton(ButtonType.CANCEL).setVisible(false);
      dialog.launch();
      if (!obj.getNewPostId().isEmpty()) {
        selectTablePost = postMng.getPostDetail(obj.getNewPostId());
        refreshTable();
      }
    } catch (Exception | MException e) {
      mAlert.alert(AlertType.ERROR, e.getMessage());
      logger.error(e, e);
    }
  }

  public void update() {
    UpdatePostDialog obj = of.create(UpdatePostDialog.class);
    Post post = tablePost.getSelectionModel().getSelectedItem();
    // The dialog works on a separate Post filled from the selected row. The table is reloaded
    // after the dialog closes, however it was closed.
    // from PostFactory, with the status/type nodes that updatePost reads
    Post postSet = of.create(PostFactory.class).create();
    postSet.update(post);
    obj.setPostUpdate(postSet);
    try {
      MxDialog dialog = df.create(obj, "修改职位");
      dialog.setBtnText(ButtonType.CANCEL, "关闭");
      dialog.getButton(ButtonType.CANCEL).setVisible(false);
      dialog.launch();
      refreshTable();
    } catch (Exception e) {
      mAlert.alert(AlertType.ERROR, e.getMessage());
      logger.error(e, e);
    }
  }

  /**
   * Asks for confirmation first. On success, it reloads the table and then sends a web cache
   * refresh event for the post.
   */
  public void enable() {
    Post post = tablePost.getSelectionModel().getSelectedItem();
    if (mAlert.alert(AlertType.CONFIRMATION, IS_ENABLE_POST)) {
      try {
        postMng.enablePost(post, true);
        refreshTable();
        sendMsgToWeb(post);
      } catch (MException e) {
        mAlert.alert(AlertType.ERROR, e.getMessage());
        logger.error(e, e);
      }
    }
  }

  public void disable() {
    Post post = tablePost.getSelectionModel().getSelectedItem();
    // the built-in post may not be disabled
    if ("P0000001".equals(post.getId())) {
      mAlert.alert(AlertType.ERROR, "无修改权限");
      return;
    }
    // The same flow as enable(), with false passed to enablePost.
    if (mAlert.alert(AlertType.CONFIRMATION, IS_DISABLE_POST)) {
      try {
        postMng.enablePost(post, false);
        refreshTable();
        sendMsgToWeb(post);
      } catch (MException e) {
        mAlert.alert(AlertType.ERROR, e.getMessage());
        logger.error(e, e);
      }
    }
  }

  @FXML
  private void rightRefresh() { refresh(); }

  @FXML
  private void copy() { TableUtils.copyContentWithHead(tablePost); }

  /**
   * Ignores the cell item and reads the description from the row's Post. It shows the description
   * as text and also as a tooltip, with no tooltip when the description is empty.
   */
  private class AutoTableCell<S, T> extends TableCell<Post, T>{
    Post post;
    @Override
    protected void updateItem(T item, boolean empty) {
      super.updateItem(item, empty);
      if (empty) {
        setText(null);
        setGraphic(null);
        setTooltip(null);
      } else {
        post = Post.class.cast(getTableRow().getItem());
        if (post == null) { return; }
        if (!post.getDesc().isEmpty()) {
          Tooltip tooltip = new Tooltip();
          tooltip.setText(post.getDesc());
          setTooltip(tooltip);
        } else {
          setTooltip(null);
        }
        setText(post.getDesc());
      }
    }
  }
  
  /**
   * The labels and their layout are built once per cell and reused as the cell is given other
   * rows.
   */
  private class OperaCell extends TableCell<Post, String>{
    final Label updateLab = new Label("设置");
    final HBox  paddedLabel = new HBox();
    final Label statusLab= new Label("无");

    OperaCell(Stage stage, TableView table) {
      paddedLabel.setSpacing(20);
      updateLab.setStyle("-fx-cursor:hand;");
      statusLab.setStyle("-fx-cursor:hand;");
      updateLab.getStyleClass().add("text-blue");
      statusLab.getStyleClass().add("text-blue");
      if(settingFlag) {
        paddedLabel.getChildren().add(updateLab);
        HBox.setMargin(updateLab, new Insets(0, 0, 0, 15));
      }
      if(statusFlag) paddedLabel.getChildren().add(statusLab);
      // Selects this cell's row first, because update() takes its post from the table selection.
      updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            table.getSelectionModel().select(getTableRow().getIndex());
            update();
         }
       });
      // Selects the row and remembers the post so the reload reselects it. The status value "停用"
      // leads to enable(), and any other value leads to disable(). The label text set here is
      // later recomputed by updateItem from the post's status.
      statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            table.getSelectionModel().select(getTableRow().getIndex());
            if (getTableRow().getItem() instanceof Post) {
                Post r = getTableRow().getItem();
                selectTablePost = r;
                if ("停用".equals(r.getStatus().getValue())) {
                  statusLab.setText("启用"); enable();
                } else {
                  statusLab.setText("停用"); disable();
                }
            }
         }
       });
    }
    @Override
     protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
          setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
          if (getTableRow() != null && getTableRow().getItem() instanceof Post) {
            Post r = getTableRow().getItem();
            if ("停用".equals(r.getStatus().getValue())) {
              statusLab.setText("启用"); 
            } else {
              statusLab.setText("停用");
            }
          }
          setGraphic(paddedLabel);
        } else {
         setGraphic(null);
        }
     }
  }

  /**
   * Sends a REFRESH_WEB_CACHE event naming the post type and id, and sends nothing when the id is
   * empty.
   */
  private void sendMsgToWeb(Post post) {
    if (!StringUtils.isEmpty(post.getId())) {
      MEvent event = new MEvent();
      event.put("type", "post");
      event.put("id", post.getId());
      es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
    }
  }
}
