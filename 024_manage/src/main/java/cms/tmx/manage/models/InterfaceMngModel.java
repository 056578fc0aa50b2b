/*
 * Reads every interface from IInterfaceApi and returns each one as an Interface entity built by
 * the MObjFactory and filled from the API item, in the order the API returns them.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IInterfaceApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Interface;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InterfaceMngModel {

    @Inject
    private MObjFactory of;
    @Inject
    private IInterfaceApi inApi;

    public List<Interface> getAllInterface() throws MException {
        List<Interface> list = new LinkedList<>();
        inApi.getAllInterface().forEach(item -> {
            Interface interf = of.create(Interface.class);
            interf.update(item);
            list.add(interf);
        });
        return list;
    }
}
