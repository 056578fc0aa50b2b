/*
 * Declares one lookup turning an integer error code into message text.
 */
package cms.tmx.define;

public interface IErrorMsg {
    String getMsg(int err_code);
}
