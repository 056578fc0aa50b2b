/*
 * Reads, creates, updates, enables and deletes function modules through the injected IFuncApi,
 * converting between PRbac protobuf messages and FuncModule entities. Reads turn each returned
 * PRbac item into a FuncModule from the FuncFactory and attach a control-id node: the MxNode
 * cached in the factory under the item's identifier is cloned, and on a miss a new node is created
 * and cached first. Writes copy a FuncModule's fields into a fresh PRbac.FuncModule builder and
 * pass the built message to the API. The singleton scope shares one node cache, held by the
 * factory, across all reads.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IFuncApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.factory.FuncFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFuncService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FuncMngServiceImpl implements IFuncService {

    @Inject
    private IFuncApi funcApi;
    @Inject
    private FuncFactory ff;

    /**
     * Asks the API for every module (Option.ALL with a null id list) and converts each one in the
     * order returned, so the result is empty when the API returns nothing.
     */
    @Override
    public List<FuncModule> getAllFunc() throws MException {
        List<FuncModule> list = new LinkedList<>();
        funcApi.getFuncs(PRbac.GetFuncModulesReq.Option.ALL, null).forEach(item -> {
            FuncModule func = ff.create();
            // A control node is attached only when both the identifier and the control id are
            // non-empty; otherwise the entity keeps whatever control id the factory gave it.
            if (!item.getIdentifier().isEmpty() && !item.getControlId().isEmpty()) {
                MxNode node = ff.getNode(item.getIdentifier());
                if (node == null) {
                    // On a cache miss a node is built for the identifier with an empty second
                    // argument and stored, so later items with the same identifier reuse it.
                    node = MxNodeFactory.create(item.getIdentifier(), "");
                    ff.addNode(item.getIdentifier(), node);
                }
                if (node != null) {
                    // Cloning gives each entity its own node, so setting this item's raw control
                    // id leaves the cached node and other entities unchanged.
                    func.setControlId(node.clone());
                    func.getControlId().setRaw(item.getControlId());
                }
            }
            // update(item) runs after the control node is set, for every item, whether or not a
            // node was attached.
            func.update(item);
            list.add(func);
        });
        return list;
    }

    /**
     * Same conversion as getAllFunc, but the request carries the caller's option and a one-element
     * id list holding id.
     */
    @Override
    public List<FuncModule> getFuncDetails(PRbac.GetFuncModulesReq.Option option, String id) throws MException {
        List<FuncModule> list = new LinkedList<>();
        List<String> sList = new LinkedList<>();
        sList.add(id);
        funcApi.getFuncs(option, sList).forEach(item -> {
            FuncModule func = ff.create();
            if (!item.getIdentifier().isEmpty() && !item.getControlId().isEmpty()) {
                MxNode node = ff.getNode(item.getIdentifier());
                if (node == null) {
                    node = MxNodeFactory.create(item.getIdentifier(), "");
                    ff.addNode(item.getIdentifier(), node);
                }
                if (node != null) {
                    func.setControlId(node.clone());
                    func.getControlId().setRaw(item.getControlId());
                }
            }
            func.update(item);
            list.add(func);
        });
        return list;
    }

    @Override
    public List<String> getFuncByRole(String roleId) throws MException {
        // An empty roleId returns a new empty list without calling the API.
        if (roleId.isEmpty()) {
            return new LinkedList<>();
        } else {
            return funcApi.getFuncByRole(roleId);
        }
    }

    /**
     * 添加功能树条目
     */
    public String addFunc(FuncModule func) throws MException {
        // A module with an empty id is not sent, and "" is returned in place of the API's result.
        if (func.getId().isEmpty()) {
            return "";
        }
        PRbac.FuncModule.Builder fBuilder = PRbac.FuncModule.newBuilder();
        fBuilder.setModuleId(func.getId());
        fBuilder.setModuleName(func.getName());
        fBuilder.setParentId(func.getParentId());
        fBuilder.setSort(func.getSort());
        fBuilder.setIdentifier(func.getIdentifier().getRaw());
        // The module type is sent as an int parsed from its raw text and is left unset when the
        // text is empty; text that is not a number makes parseInt throw NumberFormatException.
        if (!func.getModuleType().getRaw().isEmpty()) {
            fBuilder.setTypeValue(Integer.parseInt(func.getModuleType().getRaw()));
        }
        // The control id is copied only when a node is present, so a module with no control node
        // is sent without one.
        if (func.getControlId() != null) {
            fBuilder.setControlId(func.getControlId().getRaw());
        }
        if (!func.getInterfaceList().isEmpty()) {
            func.getInterfaceList().forEach(item -> fBuilder.addInterface(item));
        }
        return funcApi.addFunc(fBuilder.build());
    }

    /**
     * 功能删除
     */
    public void delFuc(String id) throws MException {
        funcApi.delFuc(id);
    }

    /**
     * 功能启用、禁用
     */
    public void enableFunc(boolean enable, FuncModule func) throws MException {
        PRbac.FuncModule.Builder fBuilder = PRbac.FuncModule.newBuilder();
        fBuilder.setModuleName(func.getName());
        fBuilder.setParentId(func.getParentId());
        fBuilder.setSort(func.getSort());
        fBuilder.setModuleId(func.getId());
        fBuilder.setIdentifier(func.getIdentifier().getRaw());
        if (!func.getModuleType().getRaw().isEmpty()) {
            fBuilder.setTypeValue(Integer.parseInt(func.getModuleType().getRaw()));
        }
        if (func.getControlId() != null) {
            fBuilder.setControlId(func.getControlId().getRaw());
        }
        // This status, parsed from the raw text, is only a first value: the setStatus call after
        // the interfaces replaces it.
        if (!func.getStatus().getRaw().isEmpty()) {
            fBuilder.setStatus(Integer.parseInt(func.getStatus().getRaw()));
        }
        if (!func.getInterfaceList().isEmpty()) {
            func.getInterfaceList().forEach(item -> fBuilder.addInterface(item));
        }
        // The final status depends only on the flag: true sends 1 and false sends 3, whatever the
        // entity's status held.
        fBuilder.setStatus(enable ? 1 : 3);
        funcApi.updateFunc(fBuilder.build());
    }

    /**
     * 更新功能信息
     */
    public void updateFunc(FuncModule func) throws MException {
        PRbac.FuncModule.Builder fBuilder = PRbac.FuncModule.newBuilder();
        fBuilder.setModuleName(func.getName());
        fBuilder.setParentId(func.getParentId());
        fBuilder.setSort(func.getSort());
        fBuilder.setModuleId(func.getId());
        fBuilder.setIdentifier(func.getIdentifier().getRaw());
        if (!func.getModuleType().getRaw().isEmpty()) {
            fBuilder.setTypeValue(Integer.parseInt(func.getModuleType().getRaw()));
        }
        if (func.getControlId() != null) {
            fBuilder.setControlId(func.getControlId().getRaw());
        }
        if (!func.getStatus().getRaw().isEmpty()) {
            fBuilder.setStatus(Integer.parseInt(func.getStatus().getRaw()));
        }
        if (!func.getInterfaceList().isEmpty()) {
            func.getInterfaceList().forEach(item -> fBuilder.addInterface(item));
        }
        // Raw status "1" is sent as 1; every other value, including an empty one, is sent as 3.
        fBuilder.setStatus(func.getStatus().getRaw().equals("1") ? 1 : 3);
        funcApi.updateFunc(fBuilder.build());
    }
}
