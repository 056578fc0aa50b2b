/*
 * Contract for a screen that the diskless host shows: it supplies its node, title and hot-key
 * text, resets focus, takes data, and stores its Escape target.
 */
package cms.tmx.diskless;

import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;

/**
 * 无盘模式内容展示interface
 */
public interface ContentInterface {

    Parent getContent();

    void resetFocus();

    String getName();

    String getHotKeyBook();

    void sendMsgToPart(Object obj);

    void setReturnClass(Class<? extends ContentInterface> returnClass);

    Class<? extends ContentInterface> getReturnClass();

	void setP(BorderPane p);
}
