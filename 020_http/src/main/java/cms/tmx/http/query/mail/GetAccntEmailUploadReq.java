/*
 * Carries a raw byte payload with an investor id and a mail address as three separate values, none
 * of them checked here; the array is stored and returned by reference.
 */
package cms.tmx.http.query.mail;

public class GetAccntEmailUploadReq {

    byte[] data;

    private String             investorId;

    private String mailAddress;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getInvestorId() {
        return investorId;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }
}
