package cms.tmx.control.search;

import com.sun.javafx.event.EventHandlerManager;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for a popup that fetches suggestions off the JavaFX thread and shows them under a node. It
 * is also its own EventTarget, so AutoCompletionEvent handlers attach here rather than to the
 * node.
 */
public abstract class BaseAutoCompletion<T> implements EventTarget {
	
	private static final Logger logger = LogManager.getLogger(BaseAutoCompletion.class);

    /**
     * Interface to provide a list of suggestions for a given search request.
     * Intentionally offering limited access to the data within the request (no
     * access to the BaseAutoCompletion instance). This interface will be
     * implemented by application programmers and, thus, should be stable.
     */
    public static interface ISuggestionRequest {
        boolean isCancelled();

        String getUserText();
    }

    /**
     * The node the popup attaches to. Several paths cast it to TextField, so any other kind of
     * node fails with ClassCastException once a suggestion is chosen or a fetch comes back empty.
     */
    private final Node completionTarget;
    private final AutoCompletePopup<T> autoCompletionPopup;
    /**
     * Guards suggestionsTask, so cancelling the old task and starting the new one happen as one
     * step.
     */
    private final Object suggestionsTaskLock = new Object();
    private FetchSuggestionsTask suggestionsTask = null;
    private Callback<ISuggestionRequest, Collection<T>> suggestionProvider = null;
    /**
     * Set while a chosen suggestion is written back into the target. The text change this causes
     * must not start a new fetch.
     */
    private boolean ignoreInputChanges = false;
    /**
     * Only written by setDelay. Each fetch task gets a fixed 300 ms instead.
     */
    private long delay = 1000;
    private boolean isBottom = false;
    private Lock lock = new ReentrantLock();

    /**
     * Daemon threads, so a fetch that is sleeping or still running does not keep the JVM alive
     * after the UI exits.
     */
    private static ThreadFactory TF = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * One worker per instance. Tasks run one at a time in submit order, so a newer request never
     * overtakes an older one.
     */
    private ExecutorService singleEs = Executors.newSingleThreadExecutor(TF);
    /**
     * Written by no method here.
     */
    private volatile String newInput = "";

    public void setHideOnEscape(boolean value) {
        this.autoCompletionPopup.setHideOnEscape(value);
    }

    private ObjectProperty<EventHandler<AutoCompletionEvent<T>>> onAutoCompleted;
    /**
     * Holds both the onAutoCompleted handler and handlers added through addEventHandler. The
     * dispatch chain is built from it.
     */
    final EventHandlerManager eventHandlerManager = new EventHandlerManager(this);

    /**
     * Constructor for subclasses.
     * 
     * @param completionTarget
     * @param suggestionProvider
     * @param converter
     */
    protected BaseAutoCompletion(Node completionTarget, Callback<ISuggestionRequest, Collection<T>> suggestionProvider,
            StringConverter<T> converter) {
        this.completionTarget = completionTarget;
        this.suggestionProvider = suggestionProvider;

        // initialize auto completion popup
        this.autoCompletionPopup = new AutoCompletePopup<T>();

        // Clears the popup's default style classes. Callers must add their own styling.
        this.autoCompletionPopup.getStyleClass().clear();
        this.autoCompletionPopup.setConverter(converter);
        // install listener on selecting an entry from the auto completion popup
        this.autoCompletionPopup.setOnSuggestion(new EventHandler<AutoCompletePopup.SuggestionEvent<T>>() {
            @SuppressWarnings("unchecked")
            public void handle(AutoCompletePopup.SuggestionEvent<T> e) {
                // The finally block resets the ignore flag even if one step throws, so input
                // handling cannot stay off for good.
                try {
                    AutoCompletePopup.SuggestionEvent<T> ce = e;
                    // completeUserInput rewrites the text, and that must not be taken as new
                    // typing.
                    setIgnoreInputChanges(true);
                    completionTarget.setUserData(ce.getSuggestion());
                    completeUserInput(ce.getSuggestion());
                    fireAutoCompletion(ce.getSuggestion());
                    hidePopup();
                    // Publishes the final text through changedProperty after the popup closes.
                    changed(TextField.class.cast(BaseAutoCompletion.this.completionTarget).getText());
                } finally {
                    setIgnoreInputChanges(false);
                }
            }
        });
    }

    /**
     * Passes user input to the auto completion, unless input changes are
     * currently being ignored.
     * 
     * @param userText The text to complete.
     */
    public final void setUserInput(String userText) {
        // Drops input while a suggestion is being written back. Otherwise choosing an entry would
        // start a fetch for its own text.
        if (!this.isIgnoreInputChanges()) {
            onUserInputChanged(userText);
        }
    }

    /**
     * Modify the time delay of popup repaint.
     * 
     * @param delay repaint time interval.
     */
    public final void setDelay(long delay) {
        // Has no effect on fetch timing, since onUserInputChanged always passes 300.
        this.delay = delay;
    }

    /**
     * @return the current target where auto-completion is attached.
     */
    public Node getCompletionTarget() {
        return this.completionTarget;
    }

    /**
     * Dispose auto completion, i.e. prepare for garbage collection (detach all
     * listeners).
     */
    public abstract void dispose();

    /**
     * 设置显示行数.
     * 
     * @param value
     */
    public final void setVisibleRowCount(int value) {
        autoCompletionPopup.setVisibleRowCount(value);
    }

    /**
     * 文档提示:获取显示行数.
     * 
     * @return int 显示行数
     */
    public final int getVisibleRowCount() {
        return autoCompletionPopup.getVisibleRowCount();
    }

    /** Number of rows to be made visible in the auto completion popup. */
    public final IntegerProperty visibleRowCountProperty() {
        return autoCompletionPopup.visibleRowCountProperty();
    }

    /**
     * 设置提示框首选宽度.
     * 
     * @param value 提示框首选宽度
     */
    public final void setPrefWidth(double value) {
        autoCompletionPopup.setPrefWidth(value);
    }

    /**
     * 获取提示框首选宽度.
     * 
     * @return double 提示框首选宽度
     */
    public final double getPrefWidth() {
        return autoCompletionPopup.getPrefWidth();
    }

    /** Preferred width of the auto completion popup. */
    public final DoubleProperty prefWidthProperty() {
        return autoCompletionPopup.prefWidthProperty();
    }

    /**
     * 设置 提示框最小宽度.
     * 
     * @param value 提示框最小宽度.
     */
    public final void setMinWidth(double value) {
        autoCompletionPopup.setMinWidth(value);
    }

    /**
     * 获取 提示框最小宽度.
     * 
     * @return double 提示框最小宽度.
     */
    public final double getMinWidth() {
        return autoCompletionPopup.getMinWidth();
    }

    /** Minimum width of the auto completion popup. */
    public final DoubleProperty minWidthProperty() {
        return autoCompletionPopup.minWidthProperty();
    }

    /**
     * 设置提示框最大宽度.
     * 
     * @param value 提示框最大宽度.
     */
    public final void setMaxWidth(double value) {
        autoCompletionPopup.setMaxWidth(value);
    }

    /**
     * 获取 提示框最大宽度.
     * 
     * @return double 提示框最大宽度.
     */
    public final double getMaxWidth() {
        return autoCompletionPopup.getMaxWidth();
    }

    /** Maximum width of the auto completion popup. */
    public final DoubleProperty maxWidthProperty() {
        return autoCompletionPopup.maxWidthProperty();
    }

    /**
     * Method called in order to complete the final user input.
     * 
     * @param completion The completion suggestion.
     */
    protected abstract void completeUserInput(T completion);

    /**
     * Method called in order to show the pop-up window.
     * 
     * @param userText The text used for the auto-completion request.
     */
    protected void showPopup(String userText) {
        // Uses the popup's own show(Node). The private show(Node) below is not called here.
        // Failures are logged, and selection still runs.
        try {
        	autoCompletionPopup.show(completionTarget);
        } catch (Exception e) {
        	logger.error(e);
        }
        // Runs even if showing failed, so a single exact match can still complete the input.
        selectFirstSuggestion(autoCompletionPopup, userText);
    }

    // Shows the popup 260px above the node's position in its window.
    private void show(Node node) {
        // Without a window there is nothing to compute a screen position from.
        if (node.getScene() == null || node.getScene().getWindow() == null) {
			throw new IllegalStateException("Can not show popup. The node must be attached to a scene/window.");
		}
        
        // Skipped when already showing, so the popup is not moved while open.
        if (!autoCompletionPopup.isShowing()) {
            Window parent = node.getScene().getWindow();
            autoCompletionPopup.show(parent, 
            		parent.getX()+ node.localToScene(0, 0).getX() + node.getScene().getX(), 
            		parent.getY()+ node.localToScene(0, 0).getY() + node.getScene().getY()-260
            		);
        }
    }

    /**
     * Method called in order to hide the pop-up window.
     */
    protected void hidePopup() {
        autoCompletionPopup.hide();
    }

    /**
     * Method will call all listeners,that an completion has been occurred.
     * 
     * @param completion
     */
    protected void fireAutoCompletion(T completion) {
        Event.fireEvent(this, new AutoCompletionEvent<T>(completion));
    }

    /**
     * Picks the first row. If the list has exactly one item whose text length equals the typed
     * text, the input completes at once. Example: "abc" with the single item "ABC" completes.
     * Length is the only test, and the text itself is not compared.
     */
    private void selectFirstSuggestion(AutoCompletePopup<?> autoCompletionPopup, String userText) {
        final Skin<?> skin = autoCompletionPopup.getSkin();
        // Only works with the default ControlsFX skin. With any other skin nothing is selected.
        if (skin instanceof AutoCompletePopupSkin<?>) {
            final AutoCompletePopupSkin<?> au = (AutoCompletePopupSkin<?>) skin;
            final ListView<?> li = (ListView<?>) au.getNode();
            if (li.getItems() != null && !li.getItems().isEmpty()) {
                li.getSelectionModel().select(0);
                // Empty text never auto-completes, even with one suggestion.
                if (li.getItems().size() == 1 && !"".equals(userText)
                        && userText.length() == li.getItems().get(0).toString().length()) {
                    hidePopup();
                    completionTarget.setUserData(li.getSelectionModel().getSelectedItem());
                    completeUserInput((T) li.getSelectionModel().getSelectedItem());
                } else {
                    // Clears data left over from an earlier completion, because no single match is
                    // chosen now.
                    completionTarget.setUserData(null);
                }
                changed(userText);
            }
        }
    }

    /**
     * Sets the user data of the completion target.
     * 
     * @param data
     */
    public void setUserData(T data) {
        completionTarget.setUserData(data);
    }

    /**
     * 控件输入下拉选择
     * 
     * @param userText
     */
    private final void onUserInputChanged(final String userText) {
        synchronized (suggestionsTaskLock) {
            if (this.suggestionsTask != null) {
                System.out.println("isrunning");
                try {
                    // Cancelling stops a task that is still in its delay sleep. A provider call
                    // already running is not stopped, and its results still post.
                    this.suggestionsTask.cancel();
                } catch (Exception e) {
                    logger.error("代码过滤任务终止异常", e);
                }
            }

            // The fixed 300 ms debounce lets quick typing cancel the earlier tasks before they
            // reach the provider.
            this.suggestionsTask = new FetchSuggestionsTask(userText, 300);
            singleEs.execute(this.suggestionsTask);
        }
    }

    private boolean isIgnoreInputChanges() {
        return this.ignoreInputChanges;
    }

    private void setIgnoreInputChanges(boolean state) {
        this.ignoreInputChanges = state;
    }

    /**
     * One debounced fetch. It sleeps, calls the provider on the worker thread, and then updates
     * the popup on the FX thread.
     */
    private class FetchSuggestionsTask extends Task<Void> implements ISuggestionRequest {
        private final String userText;
        private final long delay;

        public FetchSuggestionsTask(String userText, long delay) {
            System.err.println("this.getuserText1 " + userText);
            this.userText = userText;
            this.delay = delay;
        }

        @Override
        public String getUserText() {
            return userText;
        }

        /**
         * A null provider hides the popup from the worker thread, not the FX thread.
         */
        @Override
        protected Void call() throws Exception {
            // fetch the suggestions in the background
            final Callback<ISuggestionRequest, Collection<T>> provider = BaseAutoCompletion.this.suggestionProvider;
            if (null != provider) {
                if (delay > 0) {
                    if (!isCancelled()) {
                        Thread.sleep(delay);
                    }
                }
                // Checked again after the sleep, so a request replaced during the delay never
                // calls the provider.
                if (!isCancelled()) {
                    System.err.println("this.getuserText2 " + userText);
                    long begin = System.currentTimeMillis();
                    final Collection<T> fetchedSuggestions = provider.call(this);
                    System.err.println("this.getuserText3 " + userText + "   |   "
                            + (System.currentTimeMillis() - begin));
                    // The popup and the target may only be touched on the FX application thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result hides the popup and clears the selection
                            // data. It also republishes the current text.
                            if (fetchedSuggestions != null && !fetchedSuggestions.isEmpty()) {
                                BaseAutoCompletion.this.autoCompletionPopup.getSuggestions()
                                        .setAll(fetchedSuggestions);
                                System.out.println("this.getuserText4 " + getUserText());
                                BaseAutoCompletion.this.showPopup(getUserText());
                            } else {
                                BaseAutoCompletion.this.hidePopup();
                                BaseAutoCompletion.this.completionTarget.setUserData(null);
                                System.out.println("textfiled       "
                                        + TextField.class.cast(BaseAutoCompletion.this.completionTarget)
                                                .getText());

                                BaseAutoCompletion.this.changed(
                                        TextField.class.cast(BaseAutoCompletion.this.completionTarget)
                                                .getText());

                            }
                        }
                    });
                }
            } else {
                BaseAutoCompletion.this.hidePopup();
            }
            return null;
        }
    }

    /**
     * This event will be fired, if an auto completion is accomplished, i.e. when a
     * suggestion has been inserted into or selected in the completion target.
     */
    public static class AutoCompletionEvent<T> extends Event {
        /**
         * Raw EventType so the generic event class can share one static type.
         */
        public static final EventType<AutoCompletionEvent> AUTO_COMPLETED = new EventType<>("AUTO_COMPLETED");

        private final T completion;

        /**
         * Constructor.
         * 
         * @param completion
         */
        public AutoCompletionEvent(T completion) {
            super(AUTO_COMPLETED);
            this.completion = completion;
        }

        /**
         * 获取完成补全 Event, if auto completion was enabled.
         * 
         * @return 返回完成补全
         */
        public T getCompletion() {
            return completion;
        }
    }

    /**
     * Sets the {@link EventHandler} that will receive {@link AutoCompletionEvent} if an auto
     * completion has been accomplished, i.e. when a suggestion has been inserted into or selected
     * in the text field.
     * 
     * @param value the event handler
     */
    public final void setOnAutoCompleted(EventHandler<AutoCompletionEvent<T>> value) {
        onAutoCompletedProperty().set(value);
    }

    /**
     * Gets the {@link EventHandler} that will receive {@link AutoCompletionEvent} if an auto
     * completion has been accomplished, i.e. when a suggestion has been inserted into or selected
     * in the text field.
     * 
     * @return {@link EventHandler} that will receive {@link AutoCompletionEvent}
     */
    public final EventHandler<AutoCompletionEvent<T>> getOnAutoCompleted() {
        // Reads without creating the property, so a bare getter call allocates nothing.
        return onAutoCompleted == null ? null : onAutoCompleted.get();
    }

    /**
     * On auto completed property.
     * 
     * @return the property holding the auto completion handler
     */
    public final ObjectProperty<EventHandler<AutoCompletionEvent<T>>> onAutoCompletedProperty() {
        // Created lazily on first use. invalidated() keeps the handler manager in step with every
        // set.
        if (onAutoCompleted == null) {
            onAutoCompleted = new ObjectPropertyBase<EventHandler<AutoCompletionEvent<T>>>() {
                @Override
                protected void invalidated() {
                    eventHandlerManager.setEventHandler(AutoCompletionEvent.AUTO_COMPLETED, (EventHandler) get());
                }

                @Override
                public Object getBean() {
                    return BaseAutoCompletion.this;
                }

                @Override
                public String getName() {
                    return "onAutoCompleted";
                }
            };
        }
        return onAutoCompleted;
    }

    @Override
    public <E extends Event> void addEventHandler(EventType<E> eventType, EventHandler<? super E> eventHandler) {
        eventHandlerManager.addEventHandler(eventType, eventHandler);
    }

    @Override
    public <E extends Event> void removeEventHandler(EventType<E> eventType, EventHandler<? super E> eventHandler) {
        eventHandlerManager.removeEventHandler(eventType, eventHandler);
    }

    @Override
    public EventDispatchChain buildEventDispatchChain(EventDispatchChain tail) {
        return tail.prepend(eventHandlerManager);
    }


    /**
     * Carries the text last settled by completion or fetch. Listeners watch it for changes.
     */
    private StringProperty changed = new SimpleStringProperty("");;

    public StringProperty changedProperty() {
        return changed;
    }
    
    /**
     * An equal value is first set to "" and then set back, so listeners fire even when the text
     * has not changed. A null value is set as is.
     */
    private void changed(String change) {
        if (change != null && change.equals(changed.get())) {
            changed.set("");
            changed.set(change);
        } else {
            changed.set(change);
            System.err.println("change " + "  " + change);
        }
    }
    
    /**
     * Sets the value directly, so an unchanged value fires no listeners.
     */
    public void setChange(String text)
    {
    	changed.set(text);
    }

    public boolean isBottom() {
        return isBottom;
    }

    public void setBottom(boolean isBottom) {
        this.isBottom = isBottom;
    }
}
