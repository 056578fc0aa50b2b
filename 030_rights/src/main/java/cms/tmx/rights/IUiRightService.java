package cms.tmx.rights;

import javafx.scene.control.Control;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;

/**
 * <strong>功能描述: </strong><br>
 * UI权限Service
 */

public interface IUiRightService {

    /**
     * 注册权限标识符到权限管理器
     * @param parent
     * @param ids 权限标识符
     * @return 
     */
    boolean registerCheck(Control parent, String... ids);

    /**
     * 注册权限标识符到权限管理器
     * @param parent
     * @param ids 权限标识符
     * @return 
     */
    boolean registerCheck(Pane parent, String... ids);

    /**
     * 注册权限标识符到权限管理器
     * @param ids 权限标识符
     * @return 
     */
    boolean registerCheck(String... ids);
    
    /**
     * 注册权限标识符到权限管理器
     * @param parent
     * @param id 权限标识符
     * @return 
     */
    boolean registerCheckNotHide(Control parent,String id);
    
    /**
     * 注册part标识符到权限管理器
     * @param mPart
     */
    void registerCheckPart(MPart mPart);
    
    /**
     * 配置的有该Part/权限
     * @param id
     * @return
     */
    boolean needCheck(String id);
    
    /**
     * 注册TabPane权限
     * @param tabPane
     * @param tab
     * @param ids
     * @return
     */
    boolean registerCheckTabPane(TabPane tabPane,Tab tab, String... ids);
    
    
    /**
     * 注册TabContent权限
     * @param tab
     * @param ids
     * @return
     */
    boolean registerCheckTabContent(Tab tab,String... ids);
    
    /**
     * 同时注册多种权限
     * @param control
     * @param ids
     */
    void registerCheckAll(Control control, String... ids);
}
