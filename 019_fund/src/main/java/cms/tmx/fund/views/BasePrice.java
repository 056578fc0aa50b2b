/*
 * toString returns the display name, so a ComboBox of BasePrice shows it without a cell factory;
 * key and value start null.
 */
package cms.tmx.fund.views;

/**
 * 基准价类型: key 为类型代码(如 "1" 买一, "-1" 卖一), value 为下拉框显示的名称
 */
public class BasePrice {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
