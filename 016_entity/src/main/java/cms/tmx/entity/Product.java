/*
 * Observable product of an organisation with its dates, manager, net value, shares and benchmark
 * settings. It is filled from a protobuf ProductDetails, which wraps the product and its owning
 * party's id and name, or copied from another Product, where the copy is split into a full half
 * and a benchmark-only half that update(Product) runs one after the other. Status and type are
 * MxNode dictionary values that start null and are only rewritten in place through setRaw.
 * Products sort by id and print as their name.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.product.PProduct;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.utils.StringUtils;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 产品: a product of an organisation, with its benchmark.
 */
@Creatable
public class Product extends MxChgSelObj implements Comparable<Product> {
	private StringProperty beginDate = new SimpleStringProperty("");
	private StringProperty des = new SimpleStringProperty("");
	private StringProperty endDate = new SimpleStringProperty("");
	/**
	 * Starts as this product's own empty list; the message path replaces it with a fresh copy each
	 * time.
	 */
	private ObjectProperty<List<String>> benchmarkList = new SimpleObjectProperty<>(new ArrayList<>());
	private IntegerProperty benchmarkType = new SimpleIntegerProperty();
	private StringProperty creator = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty manager = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * Starts at 0.0 and is copied as a plain double, unlike shares, which are kept as text.
	 */
	private DoubleProperty netValue = new SimpleDoubleProperty();
	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty shares = new SimpleStringProperty("");
	/**
	 * Status and type start null; while null, both update paths skip them.
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();
	private StringProperty updater = new SimpleStringProperty("");
	private StringProperty partyName = new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		if (obj instanceof Product) {
			update((Product) obj);
		} else if (obj instanceof PProduct.ProductDetails) {
			update((PProduct.ProductDetails) obj);
		}
	}

	/**
	 * The shares are kept as text with four decimals, as they are shown and edited.
	 */
	public void update(PProduct.ProductDetails details) {
		// The party id and name come from the wrapper, the rest from the inner product; creator
		// and updater are not in this path.
		PProduct.Product p = details.getProduct();
		setPartyId(details.getPartyId());
		setPartyName(details.getPartyName());
		setId(p.getProductId());
		setName(p.getName());
		setDes(p.getDescription());
		setManager(p.getManager());
		setBeginDate(p.getBeginDate());
		setEndDate(p.getEndDate());
		setNetValue(p.getNetValue());
		setShares(StringUtils.toStr(p.getShares(), 4));
		// The benchmark ids go into a fresh ArrayList, so the stored list is separate from the
		// message's and can be edited.
		setBenchmarkList(new ArrayList<>(p.getBenchmarkIdList()));
		setBenchmarkType(p.getBenchmarkType());
		// Status and product type are stored as their numbers in text, e.g. 3 becomes raw "3".
		if (getStatus() != null) getStatus().setRaw(String.valueOf(p.getStatus()));
		if (getType() != null) getType().setRaw(String.valueOf(p.getType()));
	}

	public void update(Product p) {
		// The full half and then the benchmark half; they write disjoint fields, so together they
		// copy everything and their order does not change the result.
		update(p, false);
		update(p, true);
	}

	/**
	 * The partial copy takes only the benchmark settings; the full copy everything else.
	 */
	public void update(Product p, boolean partial) {
		if (partial) {
			// The benchmark list is taken by reference, so after this call both products hold the
			// same list and an edit made through one shows in the other.
			setBenchmarkList(p.getBenchmarkList());
			setBenchmarkType(p.getBenchmarkType());
			return;
		}
		// The full half never touches the benchmark fields, so calling it alone leaves them as
		// they were.
		setId(p.getId());
		setName(p.getName());
		setPartyId(p.getPartyId());
		setPartyName(p.getPartyName());
		setDes(p.getDes());
		setManager(p.getManager());
		setBeginDate(p.getBeginDate());
		setEndDate(p.getEndDate());
		setNetValue(p.getNetValue());
		setShares(p.getShares());
		setCreator(p.getCreator());
		setUpdater(p.getUpdater());
		// Only raw codes move across, each guarded against a missing node on either side, keeping
		// this product's own nodes.
		if (getStatus() != null && p.getStatus() != null) getStatus().setRaw(p.getStatus().getRaw());
		if (getType() != null && p.getType() != null) getType().setRaw(p.getType().getRaw());
	}

	@Override
	public int compareTo(Product o) {
		return getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		return getName();
	}


	public StringProperty beginDateProperty() {
		return beginDate;
	}

	public String getBeginDate() {
		return beginDateProperty().get();
	}

	public void setBeginDate(String beginDate) {
		beginDateProperty().set(beginDate);
	}

	public StringProperty desProperty() {
		return des;
	}

	public String getDes() {
		return desProperty().get();
	}

	public void setDes(String des) {
		desProperty().set(des);
	}

	public StringProperty endDateProperty() {
		return endDate;
	}

	public String getEndDate() {
		return endDateProperty().get();
	}

	public void setEndDate(String endDate) {
		endDateProperty().set(endDate);
	}

	public ObjectProperty<List<String>> benchmarkListProperty() {
		return benchmarkList;
	}

	public List<String> getBenchmarkList() {
		return benchmarkListProperty().get();
	}

	public void setBenchmarkList(List<String> benchmarkList) {
		benchmarkListProperty().set(benchmarkList);
	}

	public IntegerProperty benchmarkTypeProperty() {
		return benchmarkType;
	}

	public int getBenchmarkType() {
		return benchmarkTypeProperty().get();
	}

	public void setBenchmarkType(int benchmarkType) {
		benchmarkTypeProperty().set(benchmarkType);
	}

	public StringProperty creatorProperty() {
		return creator;
	}

	public String getCreator() {
		return creatorProperty().get();
	}

	public void setCreator(String creator) {
		creatorProperty().set(creator);
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty managerProperty() {
		return manager;
	}

	public String getManager() {
		return managerProperty().get();
	}

	public void setManager(String manager) {
		managerProperty().set(manager);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public DoubleProperty netValueProperty() {
		return netValue;
	}

	public double getNetValue() {
		return netValueProperty().get();
	}

	public void setNetValue(double netValue) {
		netValueProperty().set(netValue);
	}

	public StringProperty partyIdProperty() {
		return partyId;
	}

	public String getPartyId() {
		return partyIdProperty().get();
	}

	public void setPartyId(String partyId) {
		partyIdProperty().set(partyId);
	}

	/**
	 * Shares are held as text; the message path formats the number to four decimals, while the
	 * copy path takes the source's text as it stands.
	 */
	public StringProperty sharesProperty() {
		return shares;
	}

	public String getShares() {
		return sharesProperty().get();
	}

	public void setShares(String shares) {
		sharesProperty().set(shares);
	}

	public ObjectProperty<MxNode> statusProperty() {
		return status;
	}

	public MxNode getStatus() {
		return statusProperty().get();
	}

	public void setStatus(MxNode status) {
		statusProperty().set(status);
	}

	public ObjectProperty<MxNode> typeProperty() {
		return type;
	}

	public MxNode getType() {
		return typeProperty().get();
	}

	public void setType(MxNode type) {
		typeProperty().set(type);
	}

	public StringProperty updaterProperty() {
		return updater;
	}

	public String getUpdater() {
		return updaterProperty().get();
	}

	public void setUpdater(String updater) {
		updaterProperty().set(updater);
	}

	public StringProperty partyNameProperty() {
		return partyName;
	}

	public String getPartyName() {
		return partyNameProperty().get();
	}

	public void setPartyName(String partyName) {
		partyNameProperty().set(partyName);
	}
}
