/*
 * TextFormatter built on MxFilter; the length-only constructor uses RegEx.ANY, so only the length
 * limit applies.
 */
package cms.tmx.control.formatters;

import javafx.scene.control.TextFormatter;

/**
 * 控件通用输入约束
 */
public class MxFormatter<V> extends TextFormatter<V> {

	public MxFormatter(String regExp, int length) {
		super(new MxFilter(regExp, length));
	}

	public MxFormatter(int length) {
		super(new MxFilter(RegEx.ANY, length));
	}
}
