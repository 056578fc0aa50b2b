/*
 * Gathers export selections as one list of ExportPortfolio rows and eight lists of
 * SecurityData.ExportField, each with a getter and setter and no other logic.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class PortfolioData {
    /**
     * Each field gets a fresh ArrayList per PortfolioData instance, so two instances never share a
     * default list and every getter returns a non-null list until a setter replaces it.
     */
    private List<ExportPortfolio> titles = new ArrayList<>();
    private List<SecurityData.ExportField> deal = new ArrayList<>();
    private List<SecurityData.ExportField> entrust = new ArrayList<>();
    private List<SecurityData.ExportField> position = new ArrayList<>();
    private List<SecurityData.ExportField> dealCount = new ArrayList<>();
    private List<SecurityData.ExportField> portfolioDetail = new ArrayList<>();
    private List<SecurityData.ExportField> clearRecord = new ArrayList<>();
    private List<SecurityData.ExportField> extTransRecord = new ArrayList<>();
    private List<SecurityData.ExportField> secTransRecord = new ArrayList<>();

    /**
     * Because the class is declared non-static, each ExportPortfolio holds a reference to a
     * PortfolioData and must be created as outer.new ExportPortfolio(). Its only constructor
     * implicitly takes that outer instance, so code that looks up a no-argument constructor by
     * reflection will not find one.
     */
    public class ExportPortfolio {
        private String portfolioId;
        private String portfolioName;
        /**
         * This is a primitive int that reads 0 until set, and any int is stored as given.
         */
        private int selected;

        public String getPortfolioId() {
            return portfolioId;
        }

        public void setPortfolioId(String portfolioId) {
            this.portfolioId = portfolioId;
        }

        public String getPortfolioName() {
            return portfolioName;
        }

        public void setPortfolioName(String portfolioName) {
            this.portfolioName = portfolioName;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }
    }

    public List<ExportPortfolio> getTitles() {
        return titles;
    }

    /**
     * Passing null replaces the empty default, after which getTitles returns null instead of an
     * empty list.
     */
    public void setTitles(List<ExportPortfolio> titles) {
        this.titles = titles;
    }

    /**
     * The getter returns the live list, so adding entries to it changes this object without any
     * call to setDeal.
     */
    public List<SecurityData.ExportField> getDeal() {
        return deal;
    }

    /**
     * The setter stores the passed list itself rather than a copy, so later changes the caller
     * makes to it appear here; this holds for every list setter in the class.
     */
    public void setDeal(List<SecurityData.ExportField> deal) {
        this.deal = deal;
    }

    public List<SecurityData.ExportField> getEntrust() {
        return entrust;
    }

    public void setEntrust(List<SecurityData.ExportField> entrust) {
        this.entrust = entrust;
    }

    public List<SecurityData.ExportField> getPosition() {
        return position;
    }

    public void setPosition(List<SecurityData.ExportField> position) {
        this.position = position;
    }

    public List<SecurityData.ExportField> getDealCount() {
        return dealCount;
    }

    public void setDealCount(List<SecurityData.ExportField> dealCount) {
        this.dealCount = dealCount;
    }

    public List<SecurityData.ExportField> getPortfolioDetail() {
        return portfolioDetail;
    }

    public void setPortfolioDetail(List<SecurityData.ExportField> portfolioDetail) {
        this.portfolioDetail = portfolioDetail;
    }

    public List<SecurityData.ExportField> getClearRecord() {
        return clearRecord;
    }

    public void setClearRecord(List<SecurityData.ExportField> clearRecord) {
        this.clearRecord = clearRecord;
    }

    public List<SecurityData.ExportField> getExtTransRecord() {
        return extTransRecord;
    }

    public void setExtTransRecord(List<SecurityData.ExportField> extTransRecord) {
        this.extTransRecord = extTransRecord;
    }

    public List<SecurityData.ExportField> getSecTransRecord() {
        return secTransRecord;
    }

    public void setSecTransRecord(List<SecurityData.ExportField> secTransRecord) {
        this.secTransRecord = secTransRecord;
    }
}
