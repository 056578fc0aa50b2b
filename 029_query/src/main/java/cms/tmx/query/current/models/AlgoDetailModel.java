/*
 * Injectable model that inherits the history algo query behaviour unchanged.
 */
package cms.tmx.query.current.models;

import cms.tmx.query.history.models.AlgoHisQueryModel;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoDetailModel extends AlgoHisQueryModel {
    
}
