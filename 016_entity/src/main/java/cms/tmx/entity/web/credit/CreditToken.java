/*
 * Holds an ok flag, a token and a session id that start as false, empty and empty. An unset
 * instance therefore reads as not ok with blank strings rather than nulls.
 */
package cms.tmx.entity.web.credit;

public class CreditToken {
    private boolean isOk = false;

    private String token = "";

    private String sessionId = "";

    public boolean isOk() {
        return isOk;
    }

    public String getToken() {
        return token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
