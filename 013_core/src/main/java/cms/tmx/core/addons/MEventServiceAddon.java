/*
 * Registers the core services in the Eclipse context at startup, then prints how long that took.
 * Each service is built by context injection, so it can receive what earlier registrations added.
 * The event service implementation goes first, and the configuration service injects it.
 */
package cms.tmx.core.addons;

import cms.tmx.core.IUIService;
import cms.tmx.core.MConfService;
import cms.tmx.core.MCrontabService;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MCrontabServiceImpl;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.core.imps.UIServiceImpl;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class MEventServiceAddon {

    /**
     * Set when the addon is constructed, so the printed time runs from construction to the end of
     * init.
     */
    private Date start = new Date();
    @Inject
    private IEclipseContext ctxt;

    @PostConstruct
    private void init() {
        ctxt.set(MEventService.class,
                ContextInjectionFactory.make(MEventServiceImp.class, ctxt));
        ctxt.set(MConfService.class,
                (MConfService) ContextInjectionFactory.make(MConfServiceImp.class, ctxt));
        ctxt.set(IUIService.class,
                (IUIService) ContextInjectionFactory.make(UIServiceImpl.class, ctxt));
        ctxt.set(MCrontabService.class,
                (MCrontabService) ContextInjectionFactory.make(MCrontabServiceImpl.class, ctxt));

        Date end = new Date();
        System.out.println(String.format("%s load done, takes [%d] ms", this.getClass().getSimpleName(),
                                         end.getTime() - start.getTime()));
    }
}
