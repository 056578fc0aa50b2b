/*
 * Singleton holder for two Party references, the party being edited and its parent party, so that
 * views injected with the same instance see the same values. There is no logic here, and both
 * fields stay null until set.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Party;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 组织机构信息管理单例.
 *
 */
@Creatable
@Singleton
public class PartyMngModel {
    /** 当前正在编辑的商户. */
    private Party commonParty;
    /** 当前组织机构信息的上级组织机构. */
    private Party parentParty;

    public Party getCommonParty() {
        return commonParty;
    }

    public void setCommonParty(Party commonParty) {
        this.commonParty = commonParty;
    }

    public Party getParentParty() {
        return parentParty;
    }

    public void setParentParty(Party parentParty) {
        this.parentParty = parentParty;
    }    
}
