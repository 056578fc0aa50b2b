/*
 * Declares add, update, query, delete and enable operations on Blacklist entries; each one takes
 * an int type argument, and queries are made per type.
 */
package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.Blacklist;

import java.util.List;

/**
 * 黑白名单
 */
public interface IBlacklistService {

    void addBlacklist(Blacklist black, int type) throws MException;

    void updateBlacklist(Blacklist black, int type) throws MException;

    List<Blacklist> queryBlacklistList(int type) throws MException;

    void delBlacklist(Blacklist black, int type)throws MException;

    void enableBlacklist(Blacklist black, int type, boolean enable)throws  MException;
}
