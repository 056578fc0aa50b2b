/*
 * Declares one call that lists PRbac.Interface records, throwing MException.
 */
package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PRbac;

import java.util.List;

public interface IInterfaceApi {
    List<PRbac.Interface> getAllInterface() throws MException;
}
