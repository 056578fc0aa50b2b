/*
 * A singleton topic handler whose handle ignores its topic and JSON arguments and returns the Gson
 * form of its op field.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MObjFactory;
import cms.tmx.jxb.OpResult;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PortfolioFundTransferHandler implements WebTopicHandler {
    private static final Logger logger = LogManager.getLogger(PortfolioTransferHandler.class);
    private Gson gson = new Gson();
    /**
     * The only state handle reads.
     */
    private OpResult<Object> op;
    @Inject
    private MxAlert alert;
    @Inject
    private DialogFactory df;
    @Inject
    private MObjFactory of;
    @Inject
    private PartyMngServiceImpl partyMng;

    @Override
    public String handle(String topic, String json) {
        // Gson writes the text "null" while op is null.
        return this.gson.toJson(this.op);
    }

}
