/*
 * Holds one function-tree module as observable properties, refreshed from the protobuf RBAC module
 * or from another FuncModule, and ordered among siblings by compareTo. Its code fields
 * (identifier, status, module type and control id) are MxNode objects that the update methods
 * mostly write through setRaw. Those nodes must therefore exist before an update for their values
 * to be kept. Under injection, init gives identifier and module type empty nodes. Status gets no
 * node here and must be supplied by whoever builds the module.
 */
package cms.tmx.entity;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 功能模块: one entry of the function tree; the menu is built from the modules the user's post may use.
 */
@Creatable
public class FuncModule extends MxChgSelObj implements Comparable<FuncModule> {
	private ObjectProperty<MxNode> controlId = new SimpleObjectProperty<>();
	private StringProperty id = new SimpleStringProperty("");
	private ObjectProperty<MxNode> identifier = new SimpleObjectProperty<>();
	/**
	 * interfaceList starts as an empty observable list for each instance. update(FuncModule) may
	 * set it to null when the source's list is null.
	 */
	private ObjectProperty<ObservableList<String>> interfaceList = new SimpleObjectProperty<>(FXCollections.observableArrayList());
	private ObjectProperty<MxNode> moduleType = new SimpleObjectProperty<>();
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty parentId = new SimpleStringProperty("");
	private StringProperty parentName = new SimpleStringProperty("");
	private IntegerProperty sort = new SimpleIntegerProperty();
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();

	private MObjFactory of;

	/**
	 * Plain construction does not run init, so identifier and moduleType stay null until they are
	 * set.
	 */
	public FuncModule() {
	}

	public FuncModule(MObjFactory of) {
		this.of = of;
	}

	/** A module made by injection (the add dialogs' new module) starts its identifier and type as FuncFactory's: empty. */
	@PostConstruct
	public void init() {
		// Each node is created with an empty raw value, so it holds no code until an update writes
		// one.
		setIdentifier(MxNodeFactory.create("identifier", ""));
		setModuleType(MxNodeFactory.create("module_type", ""));
	}

	@Override
	public void update(Object obj) {
		// Dispatches on the runtime type. Any other object, including null, is ignored.
		if (obj instanceof FuncModule) {
			update((FuncModule) obj);
		} else if (obj instanceof PRbac.FuncModule) {
			update((PRbac.FuncModule) obj);
		}
	}

	public void update(PRbac.FuncModule f) {
		// parentName and interfaceList are not part of the message mapping and keep their earlier
		// values.
		setId(f.getModuleId());
		setName(f.getModuleName());
		setParentId(f.getParentId());
		setSort(f.getSort());
		if (getIdentifier() != null) getIdentifier().setRaw(f.getIdentifier());
		// Status and type arrive as numbers and are stored as decimal text; for example, status 1
		// becomes "1". getTypeValue gives the enum's number, not its name.
		if (getStatus() != null) getStatus().setRaw(String.valueOf(f.getStatus()));
		if (getModuleType() != null) getModuleType().setRaw(String.valueOf(f.getTypeValue()));
		// a control module (a right checked by the screens) names its control
		if (!f.getControlId().isEmpty()) {
			// the screen's dictionary of controls (keyed by its identifier) may be missing: then a bare node
			if (getControlId() == null) setControlId(new MxNode());
			// A message with an empty control id skips this block, so a control node from an
			// earlier update keeps its old raw value.
			getControlId().setRaw(f.getControlId());
		}
	}

	public void update(FuncModule f) {
		setId(f.getId());
		setName(f.getName());
		setParentId(f.getParentId());
		setParentName(f.getParentName());
		setSort(f.getSort());
		// A new observable list is made, so edits to one module's list do not reach the other.
		setInterfaceList(f.getInterfaceList() == null ? null : FXCollections.observableArrayList(f.getInterfaceList()));
		if (f.getControlId() != null) {
			// A missing control node is filled with a clone of the source's node; otherwise the
			// existing node takes the source's raw value. A null source control id leaves this
			// module's node as it was.
			if (getControlId() == null) setControlId(f.getControlId().clone());
			else getControlId().setRaw(f.getControlId().getRaw());
		}
		// These three nodes are copied only when both modules have one. If this module lacks a
		// node, the source's value is dropped rather than cloned.
		if (getIdentifier() != null && f.getIdentifier() != null) getIdentifier().setRaw(f.getIdentifier().getRaw());
		if (getStatus() != null && f.getStatus() != null) getStatus().setRaw(f.getStatus().getRaw());
		if (getModuleType() != null && f.getModuleType() != null) getModuleType().setRaw(f.getModuleType().getRaw());
	}

	/**
	 * Siblings are ordered by sort, then by id.
	 */
	@Override
	public int compareTo(FuncModule o) {
		// Example: sorts 1 and 2 are ordered by sort alone. With equal sorts, ids compare as
		// strings, so "10" comes before "9". id must be non-null, which its empty default ensures
		// unless null is set.
		int c = Integer.compare(getSort(), o.getSort());
		return c != 0 ? c : getId().compareTo(o.getId());
	}

	@Override
	public String toString() {
		// Any text rendering of a module shows its name.
		return getName();
	}


	public ObjectProperty<MxNode> controlIdProperty() {
		return controlId;
	}

	public MxNode getControlId() {
		return controlIdProperty().get();
	}

	public void setControlId(MxNode controlId) {
		controlIdProperty().set(controlId);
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

	public ObjectProperty<MxNode> identifierProperty() {
		return identifier;
	}

	public MxNode getIdentifier() {
		return identifierProperty().get();
	}

	public void setIdentifier(MxNode identifier) {
		identifierProperty().set(identifier);
	}

	public ObjectProperty<ObservableList<String>> interfaceListProperty() {
		return interfaceList;
	}

	public ObservableList<String> getInterfaceList() {
		return interfaceListProperty().get();
	}

	public void setInterfaceList(ObservableList<String> interfaceList) {
		interfaceListProperty().set(interfaceList);
	}

	public ObjectProperty<MxNode> moduleTypeProperty() {
		return moduleType;
	}

	public MxNode getModuleType() {
		return moduleTypeProperty().get();
	}

	public void setModuleType(MxNode moduleType) {
		moduleTypeProperty().set(moduleType);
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

	public StringProperty parentIdProperty() {
		return parentId;
	}

	public String getParentId() {
		return parentIdProperty().get();
	}

	public void setParentId(String parentId) {
		parentIdProperty().set(parentId);
	}

	public StringProperty parentNameProperty() {
		return parentName;
	}

	public String getParentName() {
		return parentNameProperty().get();
	}

	public void setParentName(String parentName) {
		parentNameProperty().set(parentName);
	}

	public IntegerProperty sortProperty() {
		return sort;
	}

	public int getSort() {
		return sortProperty().get();
	}

	public void setSort(int sort) {
		sortProperty().set(sort);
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
}
