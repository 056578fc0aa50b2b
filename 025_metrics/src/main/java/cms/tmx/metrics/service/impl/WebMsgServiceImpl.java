/*
 * Bridges web messages in both directions to one WebTopicHandlerImpl created on first use through
 * MObjFactory. The send and receive paths hand the topic and JSON to that same handler, and the
 * one-argument overloads pass an empty string as the JSON.
 */
package cms.tmx.metrics.service.impl;

import cms.tmx.core.MObjFactory;
import cms.tmx.jxb.WebMsgInterface;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.metrics.topic.handler.impl.WebTopicHandlerImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class WebMsgServiceImpl implements WebMsgInterface {
    @Inject
    private MObjFactory of;
    /**
     * Created lazily by whichever method runs first, then reused for all later calls.
     */
    private WebTopicHandler handler;

    @Override
    public String sendMsgToClient(String topic, String json) {
        if (this.handler == null) {
            this.handler = (WebTopicHandler) of.create(WebTopicHandlerImpl.class);
        }
        return this.handler.handle(topic, json);
    }

    @Override
    public String getMsgFromClient(String topic, String json) {
        if (this.handler == null) {
            this.handler = (WebTopicHandler) of.create(WebTopicHandlerImpl.class);
        }
        return this.handler.handle(topic, json);
    }

    @Override
    public String getMsgFromClient(String topic) {
        return this.getMsgFromClient(topic, "");
    }

    @Override
    public String sendMsgToClient(String topic) {
        return this.sendMsgToClient(topic, "");
    }

}
