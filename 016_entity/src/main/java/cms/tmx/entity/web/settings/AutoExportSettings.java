/*
 * Holds automatic export settings on top of BaseSettings. It differs from AutoExportFLowsSettings
 * in two ways: it adds a security classification data selection and has no email flag. Export
 * methods, directory, security and portfolio data, caching, enabling, timeliness and the file name
 * timestamp option are kept the same way. The accessors only store and return values, with no
 * checks.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class AutoExportSettings extends BaseSettings {

    /**
     * The list starts empty, but setExportMethods can replace it with null or with a list the
     * caller still holds.
     */
    private List<ExportMethod> exportMethods = new ArrayList<ExportMethod>();

    private String exportDirectory;

    private SecurityData securityData;

    private PortfolioData portfolioData;

    /**
     * securityClassifyData, like securityData and portfolioData, starts null until it is set.
     */
    private SecurityClassifyData securityClassifyData;

    private boolean cached = false;

    /**
     * enabled and dataTimeliness are boxed Integers defaulting to 0, so they read 0 until set but
     * can still be set to null.
     */
    private Integer enabled = 0;

    private Integer dataTimeliness = 0;

    /**
     * fileNameTimestamp has no default and reads null until set.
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

    public SecurityClassifyData getSecurityClassifyData() {
        return securityClassifyData;
    }

    public void setSecurityClassifyData(SecurityClassifyData securityClassifyData) {
        this.securityClassifyData = securityClassifyData;
    }

}
