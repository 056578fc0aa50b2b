/*
 * Puts the injected API and service singletons into the Eclipse context under their interface
 * types, so lookups of UserSettingsApi, IUserSettingsService, WorkflowTemplateApi, WorkflowLogApi
 * or AssetApi return these instances. The five registrations run once in init, after field
 * injection, and loadDone is called last.
 */
package cms.tmx.web.api.addon;

import cms.tmx.core.MAddon;
import cms.tmx.web.api.asset.AssetApi;
import cms.tmx.web.api.asset.AssetApiImpl;
import cms.tmx.web.api.interaction.WebInteraction;
import cms.tmx.web.api.settings.UserSettingsApi;
import cms.tmx.web.api.settings.impl.UserSettingsApiImpl;
import cms.tmx.web.api.workflow.WorkflowLogApi;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;
import cms.tmx.web.api.workflow.impl.WorkflowLogApiImpl;
import cms.tmx.web.api.workflow.impl.WorkflowTemplateApiImpl;
import cms.tmx.web.service.IUserSettingsService;
import cms.tmx.web.service.impl.UserSettingsServiceImpl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class WebApiAddon extends MAddon {

    @Inject
    private IEclipseContext ctxt;

    @Inject
    private UserSettingsApiImpl settingsApi;

    /**
     * Injecting this creates the WebInteraction singleton and runs its init, which subscribes to
     * the web cache refresh event; it is not put into the context.
     */
    @Inject
    private WebInteraction webInteraction;

    @Inject
    private UserSettingsServiceImpl usService;

    @Inject
    private WorkflowTemplateApiImpl workflowApi;
    
    @Inject
    private WorkflowLogApiImpl workflowLogApi;

    @Inject
    private AssetApiImpl assetApi;

    @PostConstruct
    public void init() {
        ctxt.set(UserSettingsApi.class, settingsApi);
        ctxt.set(IUserSettingsService.class, usService);
        ctxt.set(WorkflowTemplateApi.class, workflowApi);
        ctxt.set(WorkflowLogApi.class, workflowLogApi);
        ctxt.set(AssetApi.class, assetApi);
        // Called only after all five set calls have run.
        super.loadDone();
    }
}
