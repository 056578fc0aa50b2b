/*
 * A JavaFX-observable copy of position extras that keeps the portfolio id and name in string
 * properties. These start empty so bound views show blank text, and they are refreshed through
 * update. The product id and reference are plain fields set only through their own setters.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObPosExtra extends MxObject{
	
	private String productId;
	
	private String reference;
	
	private StringProperty portfolioId = new SimpleStringProperty("");
	
	private StringProperty portfolioName = new SimpleStringProperty("");
	
	
	
	/**
	 * Dispatches on the runtime type. Both overloads copy only the portfolio id and name. Product
	 * id and reference are left as they are. A null or any other type matches neither branch and
	 * changes nothing.
	 */
	public void update(Object obj) {
		if(obj instanceof PosExtra) {
			PosExtra pos = PosExtra.class.cast(obj);
			update(pos);
		}else if(obj instanceof ObPosExtra) {
			ObPosExtra pos = ObPosExtra.class.cast(obj);
			update(pos);
		}
		
	}
	
	private void update(PosExtra pos) {
		
		setPortfolioId(pos.getPortfolioId());
		setPortfolioName(pos.getPortfolioName());
		
	}
	
	private void update(ObPosExtra pos) {
		
		setPortfolioId(pos.getPortfolioId());
		setPortfolioName(pos.getPortfolioName());
		
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}
	

	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}
	

	public final void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}
	

	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}
	

	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}
	

	public final void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}
	
	

}
