/*
 * Declares subscribing to trade pushes and reading the item push topic.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;

public interface ITradePushApi {
    void subscribe()throws MException;
    String getItemPushTopic();
}
