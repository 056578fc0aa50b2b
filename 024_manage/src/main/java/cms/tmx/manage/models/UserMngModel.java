/*
 * Holds one User in an injectable singleton so management-menu code can share it through plain
 * accessors.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.User;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 存储管理菜单需要的数据
 */
@Creatable
@Singleton
public class UserMngModel {

  private User commonUser;

  public User getCommonUser() { return commonUser;}

  public void setCommonUser(User commonUser) { this.commonUser = commonUser;}
}
