/*
 * Called once by the workbench through @Execute with the injected model service and application:
 * it finds the window with id cms.tmx.twin.main, keeps it out of rendering, then sets three
 * JVM-wide system properties that last for the rest of the process.
 */
package cms.tmx.app.models;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * 业务模型加载处理器
 * 
 *
 */
public class AppModelProcesser {

	private static final String COMPAT_SASH_FLAG = "efxclipse.eclipse.compat.sash";

	private static final String DETACHABLE_DRAG = "detachdrag.enabled";

	/**
	 * 加载完成处理
	 * 
	 * @param ms
	 *                {@link EModelService}
	 * @param app
	 *                {@link MApplication}
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	@Execute
	public void excute(EModelService ms, MApplication app) throws FileNotFoundException,
		IOException {
		// 禁用TWINMain窗口的显示
		MTrimmedWindow window = MTrimmedWindow.class.cast(ms.find("cms.tmx.twin.main",
			app));
		// The window stays in the model; only its UI is not created.
		window.setToBeRendered(false);

		// 启用eclipse兼容模式
		System.setProperty(COMPAT_SASH_FLAG, "true");

		// 启用窗口拖拽分离功能
		System.setProperty(DETACHABLE_DRAG, "true");

		System.setProperty("https.protocols", "TLSv1.2");
	}

}
