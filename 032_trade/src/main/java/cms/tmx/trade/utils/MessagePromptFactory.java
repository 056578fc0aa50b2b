/*
 * A singleton factory that builds MessagePrompt objects from fields injected by the DI container.
 * Each call returns a new prompt, but every prompt shares the same error source, reference data
 * manager, portfolio and instruction models, and user settings service.
 */
package cms.tmx.trade.utils;

import cms.tmx.core.MObjFactory;
import cms.tmx.define.IErrorMsg;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.trade.message.MessagePrompt;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IRefDataMng;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MessagePromptFactory {

    @Inject
    private IErrorMsg error;

    @Inject
    private static IRefDataMng refMng;

    @Inject
    private static PortfolioAccountModel modPort;

    @Inject
    private static InstructionModel modInst;

    @Inject
    private IUserSettingsService userSet;

    @Inject
    private MObjFactory of;

    /**
     * Each prompt is new, but all the collaborators it receives are shared instances.
     */
    public MessagePrompt createMessagePrompt() {
        MessagePrompt mp = new MessagePrompt();
        mp.setError(error);
        mp.setRefMng(refMng);
        mp.setModPort(modPort);
        mp.setModInst(modInst);
        mp.setUserSet(userSet);
        return mp;
    }
}
