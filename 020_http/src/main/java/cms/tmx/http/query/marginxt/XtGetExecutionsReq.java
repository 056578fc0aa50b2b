/*
 * Request of optional filters for an executions query: user, instrument, product, account ids, a
 * begin and end date, market group, execution and instruction ids and an application id, plus
 * paging. No field has a starting value and nothing is checked here, so every reference field is
 * null and both ints are 0 until set.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class XtGetExecutionsReq {

    OpUser opUser;
    Instrument instrument;
    String product;
    String extAccntId;
    /**
     * Unlike the list fields in the response classes, this list has no starting value, so it is
     * null until set and code that iterates it must check first.
     */
    List<String> capitalAccountIds;
    String extSecAccntId;
    /**
     * Dates are kept as plain strings; no format or order between begin and end is enforced here.
     */
    String beginDate;
    String endDate;
    String marketGrp;
    String execId;
    String instructionId;
    /**
     * The only private field; the other fields are package-private, so code in this package can
     * read or write them directly, bypassing the setters.
     */
    private String applId;
    /**
     * pageNum and pageSize are plain ints that default to 0, and they live beside the separate
     * Page object; neither setter updates the other, so the two ways of paging can disagree.
     */
    int pageNum;
    int pageSize;
    Page page;

    public int getPageNum() {
        return pageNum;
    }
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
    public int getPageSize() {
        return pageSize;
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    public OpUser getOpUser() {
        return opUser;
    }
    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }
    public Instrument getInstrument() {
        return instrument;
    }
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }
    public List<String> getCapitalAccountIds() {
        return capitalAccountIds;
    }
    public void setCapitalAccountIds(List<String> capitalAccountIds) {
        this.capitalAccountIds = capitalAccountIds;
    }
    public String getProduct() {
        return product;
    }
    public void setProduct(String product) {
        this.product = product;
    }
    public String getExtAccntId() {
        return extAccntId;
    }
    public void setExtAccntId(String extAccntId) {
        this.extAccntId = extAccntId;
    }
    public String getExtSecAccntId() {
        return extSecAccntId;
    }
    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }
    public String getBeginDate() {
        return beginDate;
    }
    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }
    public String getEndDate() {
        return endDate;
    }
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    public String getMarketGrp() {
        return marketGrp;
    }
    public void setMarketGrp(String marketGrp) {
        this.marketGrp = marketGrp;
    }
    public String getExecId() {
        return execId;
    }
    public void setExecId(String execId) {
        this.execId = execId;
    }
    public String getInstructionId() {
        return instructionId;
    }
    public void setInstructionId(String instructionId) {
        this.instructionId = instructionId;
    }
    public Page getPage() {
        return page;
    }
    public void setPage(Page page) {
        this.page = page;
    }

    public String getApplId()
    {
        return applId;
    }

    public void setApplId(String applId)
    {
        this.applId = applId;
    }
}
