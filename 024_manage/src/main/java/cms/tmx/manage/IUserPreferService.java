/*
 * Exposes a no-argument load step and a UserPreference lookup by user id.
 */
package cms.tmx.manage;

import cms.tmx.entity.UserPreference;

public interface IUserPreferService {

    void load();

    UserPreference getUserPre(String userId);
}
