/*
 * Holds automatic flow-export settings on top of BaseSettings: which export methods to use, where
 * to write, which security and portfolio data to include, and flags for email, caching, enabling,
 * timeliness and timestamped file names. The accessors only store and return values. Nothing here
 * validates a value or acts on it.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class AutoExportFLowsSettings extends BaseSettings {
    /**
     * sendEmail is a boxed Integer that starts null, unlike enabled and dataTimeliness, which
     * start at 0.
     */
    private Integer sendEmail;

    /**
     * exportMethods starts as an empty list, but the setter can replace it with null or with the
     * caller's own list, which is then shared.
     */
    private List<ExportMethod> exportMethods = new ArrayList<ExportMethod>();

    private String exportDirectory;

    private SecurityData securityData;

    private PortfolioData portfolioData;

    /**
     * cached is a primitive boolean, so it defaults to false and can never be null.
     */
    private boolean cached = false;

    /**
     * enabled is an Integer flag defaulting to 0 rather than a boolean; the setter accepts any
     * value, null included.
     */
    private Integer enabled = 0;

    private Integer dataTimeliness = 0;

    /**
     * fileNameTimestamp starts null, so a reader must handle the unset case separately from 0.
     */
    private Integer fileNameTimestamp;

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public List<ExportMethod> getExportMethods() {
        return exportMethods;
    }

    public void setExportMethods(List<ExportMethod> exportMethods) {
        this.exportMethods = exportMethods;
    }

    public String getExportDirectory() {
        return exportDirectory;
    }

    public void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    public SecurityData getSecurityData() {
        return securityData;
    }

    public void setSecurityData(SecurityData securityData) {
        this.securityData = securityData;
    }

    public PortfolioData getPortfolioData() {
        return portfolioData;
    }

    public void setPortfolioData(PortfolioData portfolioData) {
        this.portfolioData = portfolioData;
    }

    public Integer getDataTimeliness() {
        return dataTimeliness;
    }

    public void setDataTimeliness(Integer dataTimeliness) {
        this.dataTimeliness = dataTimeliness;
    }

    public Integer getFileNameTimestamp() {
        return fileNameTimestamp;
    }

    public void setFileNameTimestamp(Integer fileNameTimestamp) {
        this.fileNameTimestamp = fileNameTimestamp;
    }

    public Integer getSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(Integer sendEmail) {
        this.sendEmail = sendEmail;
    }
}
