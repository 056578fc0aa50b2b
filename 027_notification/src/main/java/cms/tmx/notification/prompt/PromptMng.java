/*
 * Shows notification popups at one of nine positions on a screen or an owner window, fades them
 * out after their life unless they are parked, and animates the remaining popups at a position
 * into a stack. The public show resolves the area bounds into shared fields, then the private show
 * builds the prompt part, places the popup and records it per position. Recording schedules
 * doAnimation on the FX thread, which splits the popups into parked and brief ones and moves each
 * with a CustomTransition. When a fade finishes, hide removes the popup from the map. The static
 * check publishes a prompt event on "topic.prompt".
 */
package cms.tmx.notification.prompt;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MScheduler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.controlsfx.control.action.Action;
import org.controlsfx.tools.Utils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The Prompt manager. Responsible for managing prompts, including position
 * and life cycle.
 */
@Singleton
@Creatable
public class PromptMng {

  /**
   * Bounds of the area being used, overwritten by every show call, so later stacking of any
   * position uses the area of the most recently shown prompt.
   */
  private double startX, startY, screenWidth, screenHeight;
  /**
   * Popups per position in insertion order, so the newest one is last in each list.
   */
  private final Map<Pos, List<Popup>> popupsMap = new HashMap<>();
  private final double padding = 15.0;
  /**
   * Shared by every position: each doAnimation call stops and refills it, which cuts short moves
   * still running for another position.
   */
  private ParallelTransition parallelTransition;
  @Inject
  private ExecutorService exe;
  @Inject
  private MConfService cs;// configuration Service
  @Inject
  protected MScheduler msduler;
  /**
   * One flag for all prompts: set when any popup is shown and cleared when any part hides itself.
   */
  private boolean isShowing = false;// whether a prompt is showing
  @Inject
  private static MEventService es;

  /**
   * Initialization.
   */
  @PostConstruct
  private void init() {
    // Creates the transition and sets the scheduler interval to 100 ms on the injected executor,
    // not on the calling thread.
    exe.execute(() -> {
      parallelTransition = new ParallelTransition();
      msduler.setInterval(100);// ms
    });
  }

  /**
   * Shows a Prompt.
   *
   * @param prompt information
   */
  public void show(final Prompt prompt) {
    Window window = null;
    // Without an owner the prompt's screen visual bounds are used. With an owner, its window
    // bounds are used, falling back to the screen only when both x and y are negative, so an owner
    // at (-5, 40) keeps its own bounds.
    if (prompt.getOwner() == null) {
      this.initXY(prompt);
      window = Utils.getWindow(null);
    } else {
      startX = prompt.getOwner().getX();
      startY = prompt.getOwner().getY();
      screenWidth = prompt.getOwner().getWidth();
      screenHeight = prompt.getOwner().getHeight();
      if (startX < 0 && startY < 0) {
        initXY(prompt);
      }
      window = prompt.getOwner();
    }
    show(window, prompt);
  }

  /**
   * Initializes position information from the prompt's screen.
   *
   * @param prompt information
   */
  private void initXY(final Prompt prompt) {
    Rectangle2D screenBounds = prompt.getScreen().getVisualBounds();
    startX = screenBounds.getMinX();
    startY = screenBounds.getMinY();
    screenWidth = screenBounds.getWidth();
    screenHeight = screenBounds.getHeight();
  }

  /**
   * Private method, the actual presentation of a Prompt.
   *
   * @param owner owner
   * @param prompt information
   */
  private void show(final Window owner, final Prompt prompt) {
    // Auto-fix is off so JavaFX does not shift the popup to keep it on screen, and the computed
    // anchors apply as they are.
    Popup popup = new Popup();
    popup.setAutoFix(false);
    Pos p = prompt.getPosition();
    // Part whose content comes from the prompt and whose hide and relocation act on this popup and
    // manager.
    BasePromptPart part = new BasePromptPart(exe) {

      @Override
      public String getTitle() {
        return prompt.getTitle();
      }

      @Override
      public String getText() {
        return prompt.getText();
      }

      @Override
      public Node getGraphic() {
        return prompt.getGraphic();
      }

      @Override
      public boolean isPark() {
        return prompt.isPark();
      }

      @Override
      public ObservableList<Action> getActions() {
        return prompt.getActions();
      }

      @Override
      public boolean isShowing() {
        return PromptMng.this.isShowing;
      }

      @Override
      public boolean isShowFromTop() {
        return PromptMng.this.isShowFromTop(prompt.getPosition());
      }

      @Override
      public void hide() {
        // Fades at once with no delay; the fade's finish handler then removes the popup.
        PromptMng.this.isShowing = false;
        createHideTimeline(popup, this, p, Duration.ZERO).play();
      }

      @Override
      public boolean isCloseButtonVisible() {
        return !prompt.isHideCloseButton();
      }

      @Override
      public double getContainerHeight() {
        // Bottom edge of the area in screen coordinates.
        return startY + screenHeight;
      }

      @Override
      public void relocateInParent(double x, double y) {
        // Only bottom positions follow a requested relocation, and only vertically, kept one
        // padding above y; x is ignored.
        switch (p) {
          case BOTTOM_LEFT:
          case BOTTOM_CENTER:
          case BOTTOM_RIGHT:
            popup.setAnchorY(y - padding);
            break;
          default:
            break;
        }
      }
    };
    // Style classes are reset to "root" plus the user's "app_theme", or "blue-theme" when that
    // property is null or empty.
    part.getPane().getStyleClass().clear();
    part.getPane().getStyleClass().add("root");
    String theme = cs.getUserProps().get("app_theme");
    part.getPane().getStyleClass()
        .add(theme == null || theme.isEmpty() ? "blue-theme" : theme);
    // Countdown in whole seconds, truncated, so a 4.7 s life gives 4.
    part.setCd((int) prompt.getLife().toSeconds());
    part.setOnMouseClicked(e -> {
      // A click without a handler does nothing here; with one, it handles an event whose source
      // and target are the part, then fades the popup at once.
      if (prompt.getHandler() != null) {
        ActionEvent actionEvent = new ActionEvent(part, part);
        prompt.getHandler().handle(actionEvent);
        createHideTimeline(popup, part, p, Duration.ZERO).play();
      }
    });
    popup.getContent().add(part);
    // Shown at 0,0 first, because the anchors below use the part's width and height.
    popup.show(owner, 0, 0);
    double anchorX = 0, anchorY = 0;
    double barWidth = part.getWidth();
    double barHeight = part.getHeight();
    // With startX 0, screenWidth 1920 and a 300-wide part: left gives 15, center 960 - 150 - 7.5 =
    // 802.5, right 1920 - 300 - 15 = 1605.
    switch (p) {
      case TOP_LEFT:
      case CENTER_LEFT:
      case BOTTOM_LEFT:
        anchorX = padding + startX;
        break;
      case TOP_CENTER:
      case CENTER:
      case BOTTOM_CENTER:
        anchorX = startX + screenWidth / 2 - barWidth / 2 - padding / 2;
        break;
      default:
        anchorX = startX + screenWidth - barWidth - padding;
        break;
    }
    // With startY 0, screenHeight 1080 and a 100-high part: top gives 15, center 540 - 50 - 7.5 =
    // 482.5, bottom 1080 - 100 - 15 = 965.
    switch (p) {
      case TOP_LEFT:
      case TOP_CENTER:
      case TOP_RIGHT:
        anchorY = padding + startY;
        break;
      case CENTER_LEFT:
      case CENTER:
      case CENTER_RIGHT:
        anchorY = startY + screenHeight / 2 - barHeight / 2 - padding / 2;
        break;
      default:
        anchorY = startY + screenHeight - barHeight - padding;
        break;
    }
    popup.setAnchorX(anchorX);
    popup.setAnchorY(anchorY);
    isShowing = true;
    part.doShow();
    addPopupToMap(p, popup);
    // Parked prompts get no timed fade; they stay until clicked with a handler or hidden by their
    // part.
    if (!part.isPark()) {
      Timeline timeline = createHideTimeline(popup, part, p, prompt.getLife());
      timeline.play();
    }
  }

  /**
   * hide a Prompt.
   *
   * @param popup the Prompt that going to be hide
   * @param p position
   */
  private void hide(Popup popup, Pos p) {
    // Runs at the end of a fade. A parked popup restacks BOTTOM_RIGHT whatever its own position
    // was.
    popup.hide();
    removePopupFromMap(p, popup);
    BasePromptPart part =
        BasePromptPart.class.cast(popup.getContent().get(0));
    if (part.isPark()) {
      doAnimation(Pos.BOTTOM_RIGHT);
    }
  }

  /**
   * create Prompt's time line.
   *
   * @param popup the Prompt
   * @param bar the prompt part
   * @param p position
   * @param startDelay delay before fading out
   * @return new Timeline
   */
  private Timeline createHideTimeline(Popup popup, BasePromptPart bar,
      Pos p, Duration startDelay) {
    // Opacity goes from 1 to 0 over 500 ms after startDelay, so a 5 s life starts fading at 5 s
    // and is hidden at 5.5 s.
    KeyValue fadeOutBegin = new KeyValue(bar.opacityProperty(), 1.0);
    KeyValue fadeOutEnd = new KeyValue(bar.opacityProperty(), 0.0);
    KeyFrame kfBegin = new KeyFrame(Duration.ZERO, fadeOutBegin);
    KeyFrame kfEnd = new KeyFrame(Duration.millis(500), fadeOutEnd);
    Timeline timeline = new Timeline(kfBegin, kfEnd);
    timeline.setDelay(startDelay);
    timeline.setOnFinished(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent e) {
          hide(popup, p);
      }
    });
    return timeline;
  }

  /**
   * Adds the popup to the Map and schedules the layout animation.
   *
   * @param p position
   * @param popup a popup that going to be added
   */
  private void addPopupToMap(Pos p, Popup popup) {
    List<Popup> popups;
    if (!popupsMap.containsKey(p)) {
      popups = new ArrayList<>();
      popupsMap.put(p, popups);
    } else {
      popups = popupsMap.get(p);
    }
    popups.add(popup);
    // The scheduler callback hands off to the FX thread, where popup anchors and animations must
    // be changed.
    msduler.schedule(e -> {
      Platform.runLater(() -> {
        doAnimation(p);
      });
    });
  }

  /**
   * Removes the popup from the Map.
   *
   * @param p position
   * @param popup popup that going to be removed
   */
  private void removePopupFromMap(Pos p, Popup popup) {
    // Unknown positions are ignored; only the first equal entry is removed.
    if (popupsMap.containsKey(p)) {
      List<Popup> popups = popupsMap.get(p);
      popups.remove(popup);
    }
  }

  /**
   * Animates the popups at the given position to their target places.
   *
   * @param p position
   */
  private synchronized void doAnimation(Pos p) {
    List<Popup> popups = popupsMap.get(p);
    if (popups == null) {
      return;
    }
    // Clears moves from an earlier call before the new targets are added.
    parallelTransition.stop();
    parallelTransition.getChildren().clear();
    double sumBrevity = 0;
    boolean isShowFromTop = isShowFromTop(p);
    List<Popup> listPark = new LinkedList<>();
    List<Popup> listBrevity = new LinkedList<>();
    popups.forEach(popup -> {
      BasePromptPart part = BasePromptPart.class.cast(popup.getContent().get(0));
      if (part.isPark()) {
        listPark.add(popup);
      } else {
        listBrevity.add(popup);
      }
    });
    // Parked popups take the slots nearest the edge. With parked ones present, the parked list
    // starts at the edge and the brief list continues from the returned sum. With none, the parked
    // call adds nothing and the brief list starts at the edge itself.
    boolean isFirst = listPark.isEmpty();
    sumBrevity = calTargetAnchors(listPark, isShowFromTop, sumBrevity, true, !isFirst);
    calTargetAnchors(listBrevity, isShowFromTop, sumBrevity, false, isFirst);
    parallelTransition.play();
  }

  /**
   * Stacks the popups from the newest one and adds a move transition for each.
   * Only the three newest parked popups stay visible.
   */
  private double calTargetAnchors(List<Popup> popups, boolean isShowFromTop, double sum,
      boolean isPark, boolean isFirst) {
    // Walks from newest to oldest, so the newest popup is placed first.
    for (int i = popups.size() - 1; i >= 0; i--) {
      Popup popup = popups.get(i);
      double popupHeight = popup.getContent().get(0).getBoundsInParent().getHeight();
      BasePromptPart part = BasePromptPart.class.cast(popup.getContent().get(0));
      // Among parked popups only the three newest stay visible: with five, indices 4, 3 and 2 show
      // while 1 and 0 are hidden and not moved.
      if (isPark && i + 3 < popups.size()) {
        part.setVisible(false);
        continue;
      } else if (isPark && i < 0) {
        return sum;
      } else {
        part.setVisible(true);
      }
      // From the top, the newest popup sits at startY + padding and each older one adds its own
      // height, so with startY 0 an older popup 80 high lands at 95.
      if (isShowFromTop) {
        if (i == popups.size() - 1) {
          sum = startY + padding;
        } else {
          sum += popupHeight;
        }
      } else {
        if (isFirst) {
          // Stacks upward from the bottom. With startY 0, screenHeight 1080 and a 100-high popup
          // the anchor is 965; a next popup 120 high goes to 845.
          sum = startY + screenHeight - popupHeight - padding;
          isFirst = false;
        } else {
          sum -= popupHeight;
        }
      }
      double anchorYTarget = sum;
      // A brief popup whose target would lie above y 0 is hidden, but it stays in the map and
      // still gets a transition.
      if (!isPark && anchorYTarget < 0.0) {
        popup.hide();
      }
      double oldAnchorY = popup.getAnchorY();
      // Stores the move as an offset from the current anchor, so going from 965 to 845 gives -120.
      double distance = anchorYTarget - oldAnchorY;
      Transition t = new CustomTransition(popup, oldAnchorY, distance);
      t.setCycleCount(1);
      parallelTransition.getChildren().add(t);
    }
    return sum;
  }

  /**
   * True for the three top positions, which stack downward; all other positions stack upward.
   */
  private boolean isShowFromTop(Pos p) {
    switch (p) {
      case TOP_LEFT:
      case TOP_CENTER:
      case TOP_RIGHT:
        return true;
      default:
        return false;
    }
  }

  /**
   * Sends a prompt event for the given type.
   *
   * @param type Prompt type
   * @param check whether it is checked
   * @param isPark whether the prompt is parked
   */
  public static void check(String type, boolean check, boolean isPark) {
    MEvent event = new MEvent();
    event.setObj(type);
    // The value stored under the type is "3" when checked, whatever isPark is, else "2" for parked
    // and "1" otherwise.
    event.put(type, check ? "3" : isPark ? "2" : "1");
    es.sendEvent("topic.prompt", event);
  }

  /* custom transition */
  class CustomTransition extends Transition {

    /**
     * Holds the popup weakly, so a pending transition does not keep it reachable; once it is
     * collected, interpolate does nothing.
     */
    private WeakReference<Popup> popupWeakReference;
    private double oldAnchorY;
    private double distance;

    CustomTransition(Popup popup, double oldAnchorY, double distance) {
      this.popupWeakReference = new WeakReference<>(popup);
      this.oldAnchorY = oldAnchorY;
      this.distance = distance;
      // Every restacking move takes 350 ms.
      this.setCycleDuration(Duration.millis(350));
    }

    @Override
    protected void interpolate(double frac) {
      Popup popup = popupWeakReference.get();
      if (popup != null) {
        // Linear move: at frac 0.5, starting from 965 with distance -120, the anchor is 905.
        double newAnchorY = oldAnchorY + distance * (frac);
        popup.setAnchorY(newAnchorY);
      }
    }
  }
}
