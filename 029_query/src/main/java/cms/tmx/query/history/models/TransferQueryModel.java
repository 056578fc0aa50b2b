/*
 * Builds the user's party hierarchy as JavaFX menus in the background, and runs transfer-history
 * queries for a chosen party together with all parties beneath it. At startup the executor loads
 * the user's party and its offspring, groups the menu items by parent id in map, nests them under
 * root, then sets done. query turns a party id into an id list by walking that nested menu tree.
 * queryCash and queryPos convert server records into TransRecord rows, fill a page model and flip
 * a changed flag. initPageCash or initPagePosi must run before the matching query, since only they
 * create the page model it fills.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.entity.Party;
import cms.tmx.entity.trade.ExtTransRecord;
import cms.tmx.entity.trade.SecTransRecord;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.manage.IPartyService;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class TransferQueryModel {
    
    private static final Logger logger = LogManager.getLogger(TransferQueryModel.class);

    @Inject
    private IPartyService ips;
    
    @Inject
    private IPortfolioApi portApi;
    
    @Inject
    private MObjFactory of;

    @Inject
    private MxAlert alert;
    
    @Inject
    private ExecutorService exe;

    private Menu root;

    /**
     * Menu items grouped by parent party id; also serves as the lookup from a party id to its
     * direct children for initRoot and query.
     */
    private Map<String, List<MenuItem>> map = new HashMap<>();
    
    /**
     * Assigned only by initPageCash, so queryCash needs that call first.
     */
    private PageModel<TransRecord> pageCash;
    
    private PageModel<TransRecord> pagePosi;
    
    /**
     * Flipped rather than set after each cash query, so listeners fire on every query; the value
     * itself carries no meaning.
     */
    public BooleanProperty changedCash = new SimpleBooleanProperty();
    
    public BooleanProperty changedPosi = new SimpleBooleanProperty();
    
    /**
     * Becomes true once the background build of root and map has run, including when queryParty
     * failed and only logged.
     */
    private BooleanProperty done = new SimpleBooleanProperty(false); 
    
    @Inject
    private AccountMngServiceImpl accountServiceImpl;
    @Inject
    private PortfolioMngServiceImpl portfolioServiceImpl;
    
    /**
     * Holds the external account name looked up for the latest record that had no portfolio id;
     * overwritten as queries run.
     */
    public String accntName;
    @PostConstruct
    public void init(){
        
        // The party lookups run on the injected executor, so init returns before root and map are
        // filled; done reports when they are.
        exe.execute(() -> {
            queryParty();
            initRoot();
            setDone(true);
            
        });
        
    }

    private void queryParty(){
        try {
            Party parent = ips.getUserParty();

            // root is set before the offspring fetch; if getUserParty throws, root stays null and
            // initRoot skips it.
            root = (Menu) createMenu(parent, true);
            List<Party> listParty = ips.getPartyList(parent.getId(), PHierarchy.GetHierarchyReq.Option.GET_OFFSPRING );
            
            // keyed by parent id: a party found here has children of its own
            Map<String, Party> checkMap = new HashMap<>();
            // Only the last party per parent id is kept, which is enough because only presence is
            // checked.
            listParty.forEach( p -> checkMap.put(p.getParentId(), p));
            
            for(Party party:listParty){
                List<MenuItem> list = map.get(party.getParentId());
                if(list == null){
                    list = new LinkedList<>();
                    map.put(party.getParentId(), list);
                }
                // A party becomes a Menu exactly when some party names it as parent, the same
                // condition under which map gets a group for its id, so the cast in initRoot
                // holds.
                boolean isMenu = checkMap.get(party.getId()) != null;
                list.add(createMenu(party, isMenu));
            }
        } catch (MException e) {
            logger.error(e,e);
            // The alert is posted to the FX thread because this code runs on the executor thread.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
        }
    }

    private void initRoot(){

        // Each item receives its own child group, so nesting works at any depth whatever the
        // HashMap order. Example: A under root and B under A give map {root:[A], A:[B]}; A gets
        // [B], then root gets [A].
        for(List<MenuItem> list:map.values()){
            for(MenuItem parent: list){
                List<MenuItem> items = map.get(parent.getId());
                if(items != null ){
                    ((Menu) parent).getItems().addAll(items);
                }
            }
        }
        List<MenuItem> list = root != null ? map.get(root.getId()) : null;
        if(root != null && list != null){
            root.getItems().addAll(list);
        }
    }
    
    public void query(boolean isCash,String start,String end,String partyId) throws MException{
        // Null when partyId has no children or is not in the tree; then only partyId itself is
        // queried.
        List<MenuItem> listMenu = map.get(partyId);
        
        List<String> listParty = new LinkedList<>();
        listParty.add(partyId);
        addIds(listParty,listMenu);
        
        if(isCash){
            queryCash(start, end,listParty);
        }else{
            queryPos(start, end, listParty);
        }
        
    }
    
    /**
     * Depth first, with a menu's descendants added before its own id. Example: P holding menu A
     * (with B and C) and leaf D yields [P, B, C, A, D].
     */
    private void addIds(List<String> listId,List<MenuItem> items){
        if(items == null) return;
        
        for(MenuItem item:items){
            if(item instanceof Menu){
                Menu menu = Menu.class.cast(item);
                addIds(listId,menu.getItems());
            }
            listId.add(item.getId());
        }
    }
    
    
    public void queryCash(String start,String end,List<String> listParty) throws MException{
        List<PCashService.CashTransRecord> listRecord = portApi.getCashTransfer(start, end, listParty);
        List<TransRecord> list = new LinkedList<>();
        for(PCashService.CashTransRecord cash:listRecord){
            TransRecord record = of.create(TransRecord.class);
            if(!cash.getSrcPortfolioId().isEmpty()) {
                record.setMasterPortName(portfolioServiceImpl.getPortfolioFromCache(cash.getSrcPortfolioId()).getName());
            }else {
                // The regex drops a trailing run of underscores and capital letters, so
                // "12345_CNY" becomes "12345" before the cache lookup.
                accntName  = accountServiceImpl.getAccountNameFromCache(cash.getExtAccntId().replaceAll("[_A-Z]*$", ""));
                record.setMasterPortName(accntName);
            }
            if(!cash.getDstPortfolioId().isEmpty()) { 
                record.setSlavePortName(portfolioServiceImpl.getPortfolioFromCache(cash.getDstPortfolioId()).getName());
            }else {
                accntName = accountServiceImpl.getAccountNameFromCache(cash.getExtAccntId().replaceAll("[_A-Z]*$", ""));
                record.setSlavePortName(accntName);
            }
            record.update(cash);
            list.add(record);
        }
        // setAll replaces every row of the cash page in one change, dropping the previous query's
        // rows.
        pageCash.getList().setAll(list);
        changedCash();
    }
    
    /**
     * Same name resolution as queryCash, but for position transfers; fills pagePosi, so
     * initPagePosi must have run first.
     */
    public void queryPos(String start,String end,List<String> listParty) throws MException{
        List<PCashService.PosTransRecord> listRecord = portApi.getPosTransfer(start, end, listParty);
        List<TransRecord> list = new LinkedList<>();
        for(PCashService.PosTransRecord cash:listRecord){
            
            TransRecord record = of.create(TransRecord.class);

            if(!cash.getSrcPortfolioId().isEmpty()) {
                record.setMasterPortName(portfolioServiceImpl.getPortfolioFromCache(cash.getSrcPortfolioId()).getName());
            }else {
                accntName  = accountServiceImpl.getAccountNameFromCache(cash.getExtAccntId().replaceAll("[_A-Z]*$", ""));
                record.setMasterPortName(accntName);
            }
            if(!cash.getDstPortfolioId().isEmpty()) { 
                record.setSlavePortName(portfolioServiceImpl.getPortfolioFromCache(cash.getDstPortfolioId()).getName());
            }else {
                accntName = accountServiceImpl.getAccountNameFromCache(cash.getExtAccntId().replaceAll("[_A-Z]*$", ""));
                record.setSlavePortName(accntName);
            }

            record.update(cash);
            list.add(record);
        }
        pagePosi.getList().setAll(list);
        changedPosi();
    }
    
    /**
     * Unlike queryCash, returns the converted rows and leaves the page models and change flags
     * untouched; listPort is passed on without descendant expansion.
     */
    public List<ExtTransRecord> getExtTransfer(String start,String end,List<String> listPort) throws MException{
    	List<PCashService.CashTransRecord> listRecord = portApi.getExtTransfer(start, end, listPort);
    	List<ExtTransRecord> list = new LinkedList<>();
    	
    	for(PCashService.CashTransRecord cash:listRecord){
    		ExtTransRecord record = of.create(ExtTransRecord.class);
    		record.update(cash);
    		list.add(record);
    	}
    	
    	return list;
    }
    
    /**
     * Position counterpart of getExtTransfer: converts each record to a SecTransRecord and returns
     * the list without touching page state.
     */
    public List<SecTransRecord> getSecTransfer(String start,String end,List<String> listPort) throws MException{
    	List<PCashService.PosTransRecord> listRecord = portApi.getSecTransfer(start, end, listPort);
    	List<SecTransRecord> list = new LinkedList<>();
    	
    	for(PCashService.PosTransRecord posi:listRecord){
    		SecTransRecord record = of.create(SecTransRecord.class);
    		record.update(posi);
    		list.add(record);
    	}
    	
    	return list;
    }
    
    private MenuItem createMenu(Party party,boolean isMenu){
        // Parties with children get a Menu so they can hold submenus; the id set here is the party
        // id used as the key in map and by query.
        MenuItem menu = isMenu ? new Menu() :new MenuItem();
        menu.setText(party.getName());
        menu.setId(party.getId());
        return menu;
    }
    
    
    public Menu getRoot(){
        return root;
    }
    
    /**
     * Returns a flat list: root first, then every grouped item in HashMap order rather than tree
     * order; holds only root, or nothing, until the background build has filled map.
     */
    public List<MenuItem> getMenus(){
        
        List<MenuItem> list = new LinkedList<>();
        if(root != null )   list.add(root);
        map.values().forEach((menus) -> {
            list.addAll(menus);
        });
        return list;
    }
    
  
    public PageModel<TransRecord> initPageCash() {
        pageCash = new PageModel<>();
        return pageCash;
    }
    
    public PageModel<TransRecord> initPagePosi() {
        pagePosi = new PageModel<>();
        return pagePosi;
    }
    
    public BooleanProperty changedCashProperty() {
        return changedCash;
    }
    
    /**
     * Toggling guarantees a change event even when two queries in a row return the same rows.
     */
    public void changedCash(){
        changedCash.set(!changedCash.get());
    }
    
    public BooleanProperty changedPosiProperty() {
        return changedPosi;
    }
    
    public void changedPosi(){
        changedPosi.set(!changedPosi.get());
    }
    
    public final BooleanProperty doneProperty() {
        return this.done;
    }
    

    public final boolean isDone() {
        return this.doneProperty().get();
    }
    

    public final void setDone(final boolean done) {
        this.doneProperty().set(done);
    }

    
}
