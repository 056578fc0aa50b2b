package cms.tmx.margin.api;

/**
 * Trade view part for inner usage
 * 
 *
 */
public interface ITradePart {

    /**
     * Returns the part's current model; createModel builds a new one.
     */
    public ITradeModel getModel();
    public ITradeModel createModel();
}
