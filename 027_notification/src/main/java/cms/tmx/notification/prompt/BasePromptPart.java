/*
 * Builds a notification prompt from BasePromptPart.fxml, with this object as controller, and
 * animates it in and out. Each constructor loads the layout, then fills the title, text and
 * graphic from the abstract getters. These run from the superclass constructor, so a subclass must
 * answer them before its own fields are initialised. The transition property (0 hidden, 1 shown)
 * drives opacity directly, and height and position through layoutChildren. doShow and doHide run a
 * Timeline on that property. Prompts that are not resident count the cd seconds down on the
 * executor, and the checkbox reports its state to PromptMng.check.
 */
package cms.tmx.notification.prompt;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.Action;

public abstract class BasePromptPart extends Region {
  private static final Logger logger = LogManager.getLogger(Prompt.class);
  /*
   * 变量
   */
  private static final String FXML = "BasePromptPart.fxml";  //$NON-NLS-1$
  /**
   * Lower bound for the minimum height, used by computeMinHeight and as the offset for a prompt
   * shown from the top.
   */
  private static final double MIN_HEIGHT = 40.0;
  @FXML protected AnchorPane pane;
  @FXML private HBox hbTitle;
  @FXML private Label lbTitle;
  @FXML private Button btnClose;
  private ExecutorService exe;
  @FXML private Label lbCont;
  @FXML private CheckBox cBox;
  @FXML private Label lbCd;
  private Parent parent;
  
  /**
   * Seconds left before the prompt closes on its own; the countdown label and the worker loop both
   * read it.
   */
  private volatile IntegerProperty cd = new SimpleIntegerProperty();
  
  
  /**
   * Animated transition value between {@code 0.0} (hidden) and {@code 1.0}
   * (fully showing). It drives the opacity, the height and, when shown from
   * the top, the vertical position of the prompt.
   * <br>
   * 该属性用于表明Notification Bar距离控件顶部多远。
   */
  public DoubleProperty transition = new SimpleDoubleProperty() {
      @Override protected void invalidated() {
          // Every change of transition runs a layout pass, which is how each animation frame moves
          // and resizes the prompt.
          layoutChildren();
      }
  };
  /*
   * 动画用时
   */
  private final Duration TRANSITION_DURATION = new Duration(350);

  /** The animated timeline which is started when showing changes */ 
  private Timeline timeline;
  /** The value of the transition when the transition is started. */
  private double transitionStartValue;

  
  /**
   * 获得FXML文件
   */
  public void loadFXML(){
    FXMLLoader loader = new FXMLLoader();
    loader.setClassLoader(BasePromptPart.this.getClass().getClassLoader());
    loader.setLocation(BasePromptPart.this.getClass().getResource(FXML));
    loader.setController(BasePromptPart.this);
    try {
      // The loaded root becomes this Region's only child in the constructors.
      parent = loader.load();
    } catch (IOException e) {
      logger.error(e, e);
    }
  }
  
  /**
   * 标题
   */
  public String getTitle(){
    // An empty title makes the constructors keep whatever title the FXML sets.
    return "";
  }
  

  /**
   * 关闭按键
   */
  public boolean isCloseButtonVisible() {
    return true;
  }
  
  /**
   * 提示内容
   */
  public abstract String getText();
  
  /**
   * 是否常驻
   */
  public abstract boolean isPark();
  
  public abstract Node getGraphic();
  
  /**
   * 动作
   */
  public abstract ObservableList<Action> getActions();
  
  /**
   * 隐藏
   */
  public abstract void hide();
  
  /**
   * 显示
   */
  public abstract boolean isShowing();
  
  /**
   * 由顶部显示
   */
  public abstract boolean isShowFromTop();
  
  public abstract double getContainerHeight();
  
  public abstract void relocateInParent(double x, double y);
  
  /**
   * Creates a prompt, loads its FXML and starts the countdown unless it is
   * resident.
   */
  public BasePromptPart() {
    loadFXML();
    this.getChildren().setAll(parent);
    // Starting visibility comes from isShowing; the animation keyframes toggle it afterwards.
    this.setVisible(isShowing());
    String titleStr = getTitle();
    if(titleStr != null && !titleStr.isEmpty()){
      lbTitle.setText(titleStr);
    }
    lbCont.setText(getText());
    lbCont.setGraphic(getGraphic());
    // 监听事件
    
    btnClose.setOnAction(event -> {
      hide();
    });
    // 设置样式
    StackPane graphic = new StackPane();
    graphic.getStyleClass().add("graphic");
    btnClose.setGraphic(graphic);
    btnClose.setFocusTraversable(false);
    
    // Opacity tracks transition, so at 0.5 mid-animation the prompt is half transparent.
    parent.opacityProperty().bind(transition);
    cBox.selectedProperty().addListener((ob, old, now) -> {
      // Reports the title, the new checked state and the resident flag each time the box is
      // toggled.
      PromptMng.check(getTitle(), now, isPark());
    });
    // The no-argument constructor leaves exe null, so a non-resident prompt built this way may reach
    // exe.execute with a null executor.
    if(!isPark()){
      countDown();
    } else {
      lbCd.setText("");
    }
  }
 
  /**
   * Creates a prompt that runs its countdown on the given executor.
   */
  public BasePromptPart(ExecutorService exe) {
    // Stored before countDown runs at the end of this constructor, which may hand the loop to it
    // right away.
    this.exe = exe;
    loadFXML();
    this.getChildren().setAll(parent);
    this.setVisible(isShowing());
    String titleStr = getTitle();
    if(titleStr != null && !titleStr.isEmpty()){
      lbTitle.setText(titleStr);
    }
    lbCont.setText(getText());
    lbCont.setGraphic(getGraphic());
    // 监听事件
    btnClose.setOnAction(event -> {
      hide();
    });
    // 设置样式
    StackPane graphic = new StackPane();
    graphic.getStyleClass().add("graphic");
    btnClose.setGraphic(graphic);
    btnClose.setFocusTraversable(false);
    parent.opacityProperty().bind(transition);
    cBox.selectedProperty().addListener((ob, old, now) -> {
      PromptMng.check(getTitle(), now, isPark());
    });
    if(!isPark()){
      countDown();
    } else {
      lbCd.setText("");
    }
  }
  
  
  @Override
  protected void layoutChildren() {
      double w = this.getWidth();
      // Already scaled by transition through computePrefHeight.
      double h = computePrefHeight( -1);
      double notificationBarHeight = prefHeight(w);
      double notificationMinHeight = minHeight(w);

      if(isShowFromTop()) {
          parent.resize(w, h);
          // y = (transition - 1) * minHeight: with a 40 minimum height, 0 puts it at -40, fully
          // above, and 1 puts it at 0.
          relocateInParent(0, (transition.get() - 1) * notificationMinHeight);
      }
      else {
          // From the bottom, only the height shrinks and grows with transition; there is no
          // relocation.
          parent.resize(w, notificationBarHeight);
      }
  }

  
  @Override
  protected double computeMinHeight(double width) {
      return Math.max(super.computePrefHeight(width), MIN_HEIGHT);
  }

  @Override
  protected double computePrefHeight(double width) {
      // Scaled by transition: a preferred height of 60, a minimum of 40 and transition 0.5 give
      // 30.
      return Math.max(parent.prefHeight(width), minHeight(width)) * transition.get();
  }

  /**
   * 打开
   */
  public void doShow() {
    // The direction of the animation comes from isShowing, not from which of doShow or doHide was
    // called. Both only set the start value.
    transitionStartValue = 0.0;
    doAnimationTransition();
  }

  /**
   * 关闭
   */
  public void doHide() {
    transitionStartValue = 1.0;
    doAnimationTransition();
  }
  
  /**
   * 转换动画
   */
  private void doAnimationTransition() {
      Duration duration;
      // When the previous animation is still running, the new one starts from the current
      // transition value. It takes as long as the old one had run, so a hide 200 ms into a 350 ms
      // show goes back in 200 ms.
      if(timeline != null && timeline.getStatus() != Animation.Status.STOPPED) {
          duration = timeline.getCurrentTime();
          // 避免时间等于0的特殊情况
          duration = duration == Duration.ZERO ? TRANSITION_DURATION : duration;
          transitionStartValue = transition.get();
          timeline.stop();
      }
      else {
          duration = TRANSITION_DURATION;
      }

      timeline = new Timeline();
      timeline.setCycleCount( 1);
      final KeyFrame k1, k2;
      // Showing: the prompt becomes visible at the first frame and fires the NotificationPane
      // showing and shown events on the loaded root. Hiding mirrors this and turns invisible only
      // at the last frame.
      if(isShowing()) {
          k1 = new KeyFrame( Duration.ZERO, new EventHandler<ActionEvent>() {
              @Override public void handle(ActionEvent event) {
            	  setCache(true);
            	  setVisible(true);
            	  parent.fireEvent(new Event(NotificationPane.ON_SHOWING));
              }
          }, new KeyValue(transition, transitionStartValue));
          k2 = new KeyFrame( duration, new EventHandler<ActionEvent>() {
              @Override public void handle(ActionEvent event) {
            	  parent.setCache(false);
                  parent.fireEvent(new Event(NotificationPane.ON_SHOWN));
              }
          }, new KeyValue(transition, 1, Interpolator.EASE_OUT));
      }
      else {
          k1 = new KeyFrame( Duration.ZERO, new EventHandler<ActionEvent>() {
              @Override public void handle(ActionEvent event) {
                  parent.setCache(true);
                  parent.fireEvent(new Event(NotificationPane.ON_HIDING));
              }
          }, new KeyValue(transition, transitionStartValue));
          k2 = new KeyFrame( duration, new EventHandler<ActionEvent>() {
              @Override public void handle(ActionEvent event) {
            	  setCache(false);
            	  setVisible(false);
            	  parent.fireEvent(new Event(NotificationPane.ON_HIDDEN));
              }
          }, new KeyValue(transition, 0, Interpolator.EASE_IN));
      }
      timeline.getKeyFrames().setAll(k1, k2);
      timeline.play();
  }

  public IntegerProperty cdProperty(){
      return this.cd;
  }
  
  public int getCd(){
      return this.cdProperty().get();
  }
  
  public void setCd(final int cd){
      this.cdProperty().set(cd);
  }

  /**
   * 倒计数关闭
   */
  private void countDown(){
    // Label reads e.g. "5秒后自动关闭" and follows cd. The loop starts once cd is above 0, also when
    // cd is set after construction.
    lbCd.textProperty().bind(Bindings.createStringBinding(() -> {
      return new StringBuilder().append(cd.get()).append("秒后自动关闭").toString();
    }, cd));
    Runnable loop = () -> {
      while(cd.get() > 0) {
        try {
          TimeUnit.SECONDS.sleep(1);
          // The decrement is posted to the FX thread because cd is bound to label text. The loop
          // thread only sleeps and reads.
          Platform.runLater(() -> cd.set(cd.get() - 1));
        } catch (InterruptedException e) {
          logger.error("baskprompt InterruptedException " + Thread.currentThread(), e);
          // Restores the interrupt flag and ends the loop, so the countdown stops at its current
          // value.
          Thread.currentThread().interrupt();
          return;
        }
      }
    };
    cd.addListener((ob, old, now) -> {
      // Starts a loop only when cd rises from 0 or less. Changing 3 to 5 while a loop runs does
      // not start a second one, and the loop's own decrements never match.
      if(old.intValue() <= 0 && now.intValue() > 0){
        exe.execute(loop);
      }
    });
    if(cd.get() > 0){
      exe.execute(loop);
    }
  }

  /*
   * GETTER&SETTER
   */
  public AnchorPane getPane() {
    return pane;
  }
  public void setPane(AnchorPane pane) {
    this.pane = pane;
  }


  /**
   * The executor that countDown hands the loop to, each time cd rises above 0.
   */
  public void setExe(ExecutorService exe) {
    this.exe = exe;
  }

}
