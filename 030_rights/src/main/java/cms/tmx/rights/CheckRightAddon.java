/*
 * Drives account-based visibility of the e4 UI model through three event topics subscribed at
 * startup, and shows one of two login windows by client type. On a user switch it puts a per-user,
 * per-post copy of the init perspective into the main perspective stack. It then re-attaches parts
 * that exist in other perspectives but are missing from the active one. On a rights check it hides
 * listed parts or hands them to the UI right service, then clones user perspectives into the
 * snippets. On exit it records the full-screen flag and replaces the stored user snippet with a
 * fresh clone.
 */
package cms.tmx.rights;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MProps;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.rights.imp.RightServiceImpl;
import cms.tmx.rights.imp.UiRightServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.CompositePartImpl;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * <strong>功能描述: </strong><br>
 * ①进行权限判断</br> ②隐藏没权限的视图部分<br>
 */

public class CheckRightAddon extends MAddon {

	
	@Inject
	private MEventService es;
	
	@Inject
	private EModelService ms;
	
	@Inject
	private MApplication app;
	
	@Inject
	private RightServiceImpl rsi;
	
	@Inject
	private UiRightServiceImpl ursi;
	
	@Inject
	private IBaseApi iba;
	
	@Inject
	private MObjFactory of;
	
	/**
	 * Root directory under which initProp keeps one properties file per user and post.
	 */
	@Inject
	@Named("base.path")
	private String pathBase;
	
	/**
	 * Core event read for the client type and for the user id used in the properties path.
	 */
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	private static final String POINT = ".";
	/**
	 * Part configuration id that checkRight treats the same as having no configuration at all.
	 */
	private static final String NOT_FOUND_PART_ID = "cms.tmx.manage.part.NotFound";
	
	private static final Logger logger = LogManager.getLogger(CheckRightAddon.class);

	/**
	 * Registers the three topic handlers and chooses the login window before reporting completion
	 * through loadDone.
	 */
	@PostConstruct
	private void init() {
		//switch user
		es.subscribe(MxTopic.UI_SWITCH, e -> onSwitch(e));
		es.subscribe(MxTopic.CHECK_RIGHTS, e -> checkRight(e));
		es.subscribe(MxTopic.ON_EXIT, e -> savePer(e));
		initLoginWindow();
		super.loadDone();
	}
	
	private void initLoginWindow() {
		MWindow loginPro = MWindow.class.cast(ms.find(MxConf.PROFESSIONAL_LOGIN_WINDOW_ID, app));
		MWindow login = MWindow.class.cast(ms.find(MxConf.LOGIN_WINDOW_ID, app));
		// A client type of 1 shows only the professional login window; any other value, including
		// 0, shows only the standard one.
		boolean isPro = eCore.getInt("client.type")==1;
		// Each window is toggled only if the model contains it, so a model with just one of them
		// still starts.
		if(loginPro!=null){
			loginPro.setVisible(isPro);
			loginPro.setToBeRendered(isPro);
		}
		if(login!=null){
			login.setVisible(!isPro);
			login.setToBeRendered(!isPro);
		}
	}
    /**
     * 备份当前登录用户的参数
     *
     * @param event
     */
    private void savePer(MEvent event) {
        try {
            // Full-screen state is read and stored before setFullScreen(false) runs; reversing the
            // order would always record false.
            Stage stage = of.getMainStage();
            MProps mProps = this.initProp();
            mProps.setValue("isFullScreen", stage.isFullScreen());
            MEvent mEvent = new MEvent();
            mEvent.put(MxDict.CLOSE_PART, false);
            stage.setFullScreen(false);
            es.sendEvent(MxTopic.CLOSE_MENU, mEvent);
            logger.info("=====CheckRightAddon exit start ==========");
            of.getMainStage();
            // Snippets with id "cms.tmx.per.init.<userId>.<postId>" (user 7, post 3 gives
            // "cms.tmx.per.init.7.3") are dropped first, so the clone made below leaves one copy
            // per user and post.
            List<MUIElement> removeList = new LinkedList<>();
            for (MUIElement element : app.getSnippets()) {
                StringBuilder sb = new StringBuilder("cms.tmx.per.init.").append(iba.getUserId()).append(POINT).append(iba.getPostId());
                if (sb.toString().equals(element.getElementId())) {
                    removeList.add(element);
                }
            }
            app.getSnippets().removeAll(removeList);
            // With the old snippet gone, the find returns the live perspective in the application
            // model, and cloneElement copies it into the application's snippets.
            MPerspective inactive = MPerspective.class.cast(
                    ms.find(new StringBuilder("cms.tmx.per.init.").append(iba.getUserId()).append(POINT).append(iba.getPostId()).toString(), app));
            ms.cloneElement(inactive, app);
            MPerspectiveStack stack = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN, MPerspectiveStack.class, null).get(0);
            // Every perspective whose id contains "U" is taken off the main stack and nothing
            // stays selected.
            stack.getChildren().removeAll(stack.getChildren().stream().filter(item -> item.getElementId().contains("U")).collect(Collectors.toList()));
            stack.setSelectedElement(null);
            logger.info("=====CheckRightAddon exit end ==========");
        } catch (Exception e) {
            logger.error("CheckRightAddon exit failed", e);
        }

    }

    /**
     * 初始化参数
     *
     * @return
     * @throws IOException
     */
    private MProps initProp() throws IOException {
        // Path is <base>/data/<core user id>/<postId>.properties, e.g. base "/opt/app", user 42,
        // post 9 gives "/opt/app/data/42/9.properties"; missing directories and an empty file are
        // created before load.
        MProps mProps = new MProps();
        Path dataPath = Paths.get(pathBase + File.separator + "data" + File.separator + eCore.getStr(MxDict.USER_ID), iba.getPostId() + ".properties");
        File file = dataPath.toFile();
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (!file.exists()) {
            new File(pathBase + File.separator + "data" + File.separator + eCore.getStr(MxDict.USER_ID), iba.getPostId() + ".properties").createNewFile();
        }
        mProps.load(file);
        return mProps;
    }


	private void onSwitch(MEvent event) {
		// Default perspectives (ids without "U") are cloned into the snippets before the stack is
		// changed.
		backupCopyDefatult(ms, app);
		String userId = event.getStr(MxDict.USER_ID);
		List<MPerspectiveStack> mPerspectiveStacks = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN, MPerspectiveStack.class, null);
		MPerspectiveStack stack = mPerspectiveStacks.get(0);

		stack.setSelectedElement(null);

		MPerspective initPer;
		// A snippet saved for this user and post is preferred; otherwise the first element with
		// the CMS_TMX_PER_INIT id serves as template, and at least one such element must exist.
		if(ms.findSnippet(app, new StringBuilder("cms.tmx.per.init.").append(userId).append(POINT).append(iba.getPostId()).toString())!=null){
			initPer =(MPerspective) ms.findSnippet(app, new StringBuilder("cms.tmx.per.init.").append(userId).append(POINT).append(iba.getPostId()).toString());
		}else{
			initPer = ms.findElements(app, MxConf.CMS_TMX_PER_INIT, MPerspective.class, null).get(0);
		}

		if (initPer != null) {
			// The clone gets the user-and-post id that savePer later looks up, and is inserted at
			// index 1, so the stack must already hold at least one perspective.
			MPerspective initPerspective = (MPerspective) ms.cloneElement(initPer, app);
			initPerspective.setElementId(new StringBuilder("cms.tmx.per.init.").append(userId).append(POINT).append(iba.getPostId()).toString());
			stack.getChildren().add(1,initPerspective);
			stack.setSelectedElement(initPerspective);
			initPerspective.setToBeRendered(true);
		}

        List<MPartStack> findElements = ms.findElements(app, MxConf.MAIN_PART_STACK, MPartStack.class, null);
        // Part reconciliation runs only when two or more part stacks carry the MAIN_PART_STACK id.
        if (findElements.size() >= 2) {
            //当前
            List<MPart> now = ms.findElements(app, MPart.class, EModelService.IN_ACTIVE_PERSPECTIVE, appElement -> true).stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<MPart>(Comparator.comparing(MApplicationElement::getElementId))), ArrayList::new));

            List<MPart> all = ms.findElements(app, MPart.class, EModelService.IN_ANY_PERSPECTIVE, appElement -> true).stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<MPart>(Comparator.comparing(MApplicationElement::getElementId))), ArrayList::new));

            // Both maps are keyed by element id, so a container in another perspective is matched
            // to the same-id container of the active perspective.
            Map<String, MUIElement> parentIdMap = new HashMap<>(1500);
            Map<String, List<String>> parentToChildrenIdMap = new HashMap<>(1000);
            List<String> nowIds = new LinkedList<>();
            for (MPart nowPart : now) {
                parentIdMap.put(nowPart.getParent().getElementId(), nowPart.getParent());//<"",partStack>
                parentIdMap.put(nowPart.getElementId(), nowPart);//<"",part>
                parentToChildrenIdMap.put(nowPart.getParent().getElementId(), nowPart.getParent().getChildren().stream().map(MApplicationElement::getElementId).collect(Collectors.toList()));//<"",List<>>
                if (nowPart instanceof PartStackImpl) {
                    //子元素是 MStackElement类型的
                    parentToChildrenIdMap.put(nowPart.getElementId(), PartStackImpl.class.cast(nowPart).getChildren().stream().map(MApplicationElement::getElementId).collect(Collectors.toList()));
                } else if (nowPart instanceof CompositePartImpl) {
                    //子元素是 MUIElement类型的
                    parentToChildrenIdMap.put(nowPart.getElementId(), CompositePartImpl.class.cast(nowPart).getChildren().stream().map(MApplicationElement::getElementId).collect(Collectors.toList()));

                }
                nowIds.add(nowPart.getElementId());
            }

            // Parts already present in the active perspective are left alone.
            for (MPart mPart : all) {
                if (nowIds.contains(mPart.getElementId())) {

                } else {
                    if (parentToChildrenIdMap.get(mPart.getParent().getElementId()) == null) {
                        MPart part = mPart;
                        MElementContainer<MUIElement> parent = mPart.getParent();
                        MElementContainer container;
                        // Walks up from the part's parent until an ancestor id is recorded;
                        // container ends as that ancestor's child on the path, which is what gets
                        // attached, so some ancestor must be recorded.
                        do {
                            container = parent;
                            parent = parent.getParent();//partStack
                        } while (!(parentToChildrenIdMap.get(parent.getElementId()) != null));
                        //找到一个当前配置文件存在的parent，将mpart放在parent里面

                        MUIElement muiElement = parentIdMap.get(parent.getElementId());
                        // Recorded containers come from active-part parents and are handled only
                        // when they are part stacks or composite parts; other container kinds
                        // receive nothing.
                        if (muiElement instanceof PartStackImpl) {
                            //子元素是 MStackElement类型的
                            PartStackImpl.class.cast(muiElement).getChildren().add(MStackElement.class.cast(container));
                        } else if (muiElement instanceof CompositePartImpl) {
                            //子元素是 MUIElement类型的
                            CompositePartImpl.class.cast(muiElement).getChildren().add(MPartSashContainerElement.class.cast(container));
                        }
                    } else {
                        // The parent id is known but lacks this part, so the part is added to the
                        // active container with that id; in part stacks, ids containing
                        // "cms.tmx.stock.cp.hk.trade" are skipped.
                        if (!parentToChildrenIdMap.get(mPart.getParent().getElementId()).contains(mPart.getElementId())) {
                            //当前配置不存在
                            MUIElement muiElement = parentIdMap.get(mPart.getParent().getElementId());//partStack
                            if (muiElement instanceof PartStackImpl) {
                                //子元素是 MStackElement类型的
								if(!mPart.getElementId().contains("cms.tmx.stock.cp.hk.trade")){
									PartStackImpl.class.cast(muiElement).getChildren().add(mPart);
								}
                            } else if (muiElement instanceof CompositePartImpl) {
                                //子元素是 MUIElement类型的
                                CompositePartImpl.class.cast(muiElement).getChildren().add(mPart);
                            }
                        }
                    }
                }
            }
        }
	}


	private void checkRight(MEvent event) {
		try {
			//查询当前账号所拥有的权限部分
            List<String> partIdList = rsi.getPartIdList();
			MProps mprop = this.initProp();
            Collection<MPart> mParts = ms.findElements(app, MPart.class, EModelService.IN_ACTIVE_PERSPECTIVE, appElement -> true);
            for (MPart mPart : mParts) {
                String partId = mPart.getElementId();
                // Empty ids and ids containing "&_&" are skipped; an id like "a.b:2" is cut to
                // "a.b" before lookups.
                if (partId.isEmpty() || partId.contains("&_&")) {
                    continue;
                }
                if (partId.contains(":")) {
                    partId = partId.substring(0, partId.indexOf(':'));
                }
				// A diskless model part that is not rendered forces the stored full-screen flag to
				// false.
				if("cms.tmx.diskless.part.disklessModelPart".equals(mPart.getElementId())&&!mPart.isToBeRendered()){
					mprop.setValue("isFullScreen", false);
				}
                String identify = rsi.getPartIdentify(partId);
                // Only parts with no configuration, or the not-found configuration, can be hidden;
                // all others only go to the UI right service for control-level checks.
                if (rsi.getPartConf(identify) == null || NOT_FOUND_PART_ID.equals(rsi.getPartConf(identify).getStr("id"))) {
                    if(mPart.isToBeRendered()){
                        // 符合权限部分通过权限判断并且不符合注册到uiRightCheck里面进行根据各自方法进行按钮判断，否则就隐藏部分
                        if(partIdList.contains(partId)){
                            mPart.setToBeRendered(false);
                            if("cms.tmx.diskless.part.disklessModelPart".equals(mPart.getElementId())){
								mprop.setValue("isFullScreen", false);
							}
							// A hidden part that was its parent's selected element is deselected
							// so the container does not keep pointing at it.
							if (mPart.getParent().getSelectedElement() != null && mPart.getElementId().equals(mPart.getParent().getSelectedElement().getElementId())) {
                                mPart.getParent().setSelectedElement(null);
                            }
                        }else{
                            if (ursi.needCheck(partId) && !partIdList.contains(partId)) {
                                ursi.registerCheckPart(mPart);
                            }
                        }
                    }else{
                        if (ursi.needCheck(partId) && !partIdList.contains(partId)) {
                            ursi.registerCheckPart(mPart);
                        }
                    }
                }else{
                    if (ursi.needCheck(partId) && !partIdList.contains(partId)) {
                        ursi.registerCheckPart(mPart);
                    }
                }
            }
			// After all parts are handled, user perspectives (ids with "U") are cloned into the
			// snippets.
			backupCopyUser(ms, app);
		} catch (Exception e) {
			// Any failure stops the loop, leaving later parts unchecked and skipping the snippet
			// backup.
			logger.error(e, e);
		}
	}
	
	/**
	 * 将默认透视图（id 不含 "U"）克隆到应用的 snippet 中
	 * @param ms
	 * @param app
	 */
	private void backupCopyDefatult(EModelService ms,MApplication app){
		// Only the first main perspective stack is read; if none exists nothing is cloned, and
		// each call adds clones without removing earlier ones.
		List<MPerspectiveStack> listPerStack = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN, MPerspectiveStack.class, null);
		MPerspectiveStack perStack = null;
		if (!listPerStack.isEmpty()) {
			perStack = listPerStack.get(0);
		}
		if (perStack != null) {
			for (MPerspective per : perStack.getChildren()) {
				if ((per != null)&&!per.getElementId().contains("U")) {
					ms.cloneElement(per, app);
				}
			}
		}
	}
	
	/**
	 * 将用户透视图（id 含 "U"）克隆到应用的 snippet 中
	 * @param ms
	 * @param app
	 */
	private void backupCopyUser(EModelService ms, MApplication app) {
		// Mirrors backupCopyDefatult with the "U" test inverted, so the two methods split the
		// stack's perspectives between them.
		List<MPerspectiveStack> listPerStack = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN, MPerspectiveStack.class, null);
		MPerspectiveStack perStack = null;
		if (!listPerStack.isEmpty()) {
			perStack = listPerStack.get(0);
		}
		if (perStack != null) {
			for (MPerspective per : perStack.getChildren()) {
				if ((per != null)&&per.getElementId().contains("U")) {
					ms.cloneElement(per, app);
				}
			}
		}
	}
}
