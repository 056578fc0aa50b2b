/*
 * Carries the settings of one pop-up in mutable fields with defaults, so a caller sets only what
 * differs: empty texts, no graphic or handler, the primary screen, the bottom right position and a
 * life of five seconds. owner returns the prompt itself so it can be chained right after
 * construction; the other setters return nothing. The actions list is final and observable, so
 * callers add to it instead of replacing it.
 */
package cms.tmx.notification.prompt;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

import org.controlsfx.control.action.Action;

/**
 * What PromptMng shows in one pop-up: title, text, optional graphic and actions, the window it
 * belongs to (else the primary screen), where it appears (bottom right by default), how long it
 * lives (5 s by default), what a click on it does, and whether it stays until closed (park).
 */
public class Prompt {
	private String title = "";
	private String text = "";
	private String checkType = "";
	private Node graphic;
	/**
	 * The field is final and has no setter, so the list a caller obtained is always the one this
	 * prompt holds.
	 */
	private final ObservableList<Action> actions = FXCollections.observableArrayList();
	/**
	 * Stays null until owner is called; a null owner means the prompt falls back to the screen.
	 */
	private Window owner;
	/**
	 * Screen.getPrimary() is evaluated once for each new Prompt, so a prompt keeps the primary
	 * screen it was made with.
	 */
	private Screen screen = Screen.getPrimary();
	private Pos position = Pos.BOTTOM_RIGHT;
	/**
	 * Defaults to five seconds; setLife replaces the Duration as a whole.
	 */
	private Duration life = Duration.seconds(5);
	/**
	 * Stays null until setHandler is called, so a reader must allow for no click action.
	 */
	private EventHandler<ActionEvent> handler;
	private boolean hideCloseButton;
	/**
	 * Defaults to false, so a prompt only stays until closed once setPark(true) has been called.
	 */
	private boolean park;

	/** Sets the owner window; returns this prompt. */
	public Prompt owner(Window owner) {
		this.owner = owner;
		return this;
	}

	public Window getOwner() {
		return owner;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public Node getGraphic() {
		return graphic;
	}

	public void setGraphic(Node graphic) {
		this.graphic = graphic;
	}

	public ObservableList<Action> getActions() {
		return actions;
	}

	public Screen getScreen() {
		return screen;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
	}

	public Pos getPosition() {
		return position;
	}

	public void setPosition(Pos position) {
		this.position = position;
	}

	public Duration getLife() {
		return life;
	}

	public void setLife(Duration life) {
		this.life = life;
	}

	public EventHandler<ActionEvent> getHandler() {
		return handler;
	}

	public void setHandler(EventHandler<ActionEvent> handler) {
		this.handler = handler;
	}

	public boolean isHideCloseButton() {
		return hideCloseButton;
	}

	public void setHideCloseButton(boolean hideCloseButton) {
		this.hideCloseButton = hideCloseButton;
	}

	public boolean isPark() {
		return park;
	}

	public void setPark(boolean park) {
		this.park = park;
	}
}
