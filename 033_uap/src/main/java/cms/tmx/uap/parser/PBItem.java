/*
 * Packs and parses protobuf message bodies, identifying the message class by name on the wire. A
 * body is a 4-byte name length, then the type name ending in a NUL character, then the serialized
 * message. After injection, init hands loadClass to the executor, which resolves each listed outer
 * proto class and records its public nested classes in a name-keyed map. parse looks the received
 * name up there and calls that class's static parseFrom(byte[]) by reflection. pack needs no map,
 * since it takes the name from the message object itself.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.utils.ByteOpUtils;

import com.google.protobuf.AbstractMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * protobuf格式结果解析
 *
 */
@Singleton
@Creatable
public class PBItem implements IParseItem {
	
	/**
	 * Prefix stripped from type names when packing and added back when parsing, so wire names are
	 * relative to it.
	 */
	private static final String PROTO_PACKAGE_NAME = "cms.tmx.datatype";
	private static final String PARSE_METHOD = "parseFrom";
	private static final String PROTO_USER = "proto.user.PUser";
	private static final String PROTO_USERCONTROL = "proto.user.PUserControl";
	private static final String PROTO_BROKER = "proto.broker.PBroker";
	private static final String PROTO_MISC = "proto.misc.PMisc";
	private static final String PROTO_BASE = "proto.PBase";
	private static final String PROTO_HIERARCHY = "proto.hierarchy.PHierarchy";
	private static final String PROTO_EXTACCNT = "proto.account.PExtAccnt";
	private static final String PROTO_SUBACCNT = "proto.account.PSubAccnt";
	private static final String PROTO_POST = "proto.hierarchy.PPost";
	private static final String PROTO_RBAC = "proto.hierarchy.PRbac";
	private static final String PROTO_EXTFUNDACCNT = "message.PFundAccntService";
	private static final String PROTO_SECACCNT_SERVICE = "message.PSecAccntService";
	private static final String PROTO_POSITIONSERVICE = "message.PPositionService";
	private static final String PROTO_CCSEXTRA = "message.PCcsExtra";
	private static final String PROTO_MARKET_DATA = "proto.marketdata.PMarketData";
	private static final String PROTO_REF_DATA = "message.PRefData";
	private static final String PROTO_REF_DATA_SERVICE = "proto.refdata.PRefDataService";
	private static final String PROTO_PMESSAGE = "message.PMessage";
	private static final String PORDER_SERVICE = "message.POrderService";
	private static final String PROTO_PRBAC = "proto.hierarchy.PRbac";
	private static final String PROTO_PMARKET_DATA = "message.PMarketData";
	private static final String PROTO_PPORTFOLIO = "proto.portfolio.PPortfolio";
	private static final String PROTO_QUOTA = "proto.risk.PQuota";
	private static final String PROTO_PRODUCT = "proto.product.PProduct";
	private static final String PROTO_SERVICE_ASSET = "message.PAssetService";
	private static final String PROTO_ALGORITHM_TRADE = "proto.quant.PAlgorithmTrade";
	private static final String PROTO_BASKET = "message.PBasketService";
	private static final String PORDER_SETTINGS = "message.PSettings";
	private static final String PORDER_PPARTIESSERVICE = "message.PPartiesService";
	private static final String PROTO_PMAINTENANCE = "message.PMainTenance";
	private static final String PROTO_PCASHSERVICE = "proto.trade.PCashService";
	private static final String PROTO_PMISCSERVICE = "proto.trade.PMiscService";
	private static final String PROTO_PWORKFLOW = "proto.workflow.PWorkflow";
	private static final String PROTO_PINSTRUCTION = "message.PInstruction";
	private static final String PROTO_PINSTRUCTION_MANAGEMENT = "proto.workflow.PInstructionManagement";
	private static final String PROTO_PEXECUTION = "proto.trade.PInstructionService";
	private static final String PROTO_RESOURCE_SERVICE = "proto.trade.PResourceService";
	private static final String PROTO_UNIFYRISK_SERVICE = "proto.unify_risk.PUnifyRiskService";
	private static final String PROTO_STRATEGY_SERVICE = "proto.strategy.PStrategy";
	private static final String PROTO_HEDGE_SERVICE = "proto.strategy.PHedge";
	private static final String PROTO_STRATEGYMONITOR = "proto.strategy.PStrategyMonitor";
	private static final String PROTO_CALC_PCALCULATOR = "proto.calc.PCalculator";
	private static final String PROTO_FOLLOW_UP_SERVICE="proto.strategy.PFollowUp";
	private static final String PROTO_MARKET_SERVICE = "message.PMarketService";
	private static final String PROTO_PERSON_EXTACCNT = "proto.account.PPersonalAccnt";
	
	private static final String PROTO_PCONTRACTSERVICE = "message.PContractService";
	
	private static final String PROTO_ASSET_GRP = "proto.assetgroup.PAssetgroupService";
	
	private static final String PROTO_CCSREFDATA = "message.PCcsRefdata";
	private static final Logger logger = LogManager.getLogger(PBItem.class);

	/**
	 * Keys are the nested class's package plus its simple name, with the outer class name left
	 * out; two outer classes in one package with a same-named nested class overwrite each other,
	 * and the later load wins.
	 */
	private Map<String ,Class<?>> map = new ConcurrentHashMap<>();
	private byte[] szTargetBS = new byte[4];
	
	@Inject
	private ExecutorService exe;
	
	@PostConstruct
	public void init() {
		// Loading runs asynchronously, so a parse that arrives before it finishes fails with
		// "unknown pb class". The map is a concurrent map written from the executor thread.
		exe.execute(() -> { 
			loadClass();
		});
	}
	
	/**
	 * Loads the listed outer classes in this order; the order matters only where nested names
	 * collide, since the map keeps the last one.
	 */
	private void loadClass() {
		loadClass(PROTO_USER);
		loadClass(PROTO_USERCONTROL);
		
		loadClass(PROTO_BASE);
		loadClass(PROTO_MISC);
		
		loadClass(PROTO_HIERARCHY);
		loadClass(PROTO_EXTACCNT);
		loadClass(PROTO_SUBACCNT);
		loadClass(PROTO_POST);
		loadClass(PROTO_BROKER);
		loadClass(PROTO_RBAC);
		
		loadClass(PROTO_SECACCNT_SERVICE);
		loadClass(PROTO_EXTFUNDACCNT);
		loadClass(PROTO_POSITIONSERVICE);
		loadClass(PROTO_CCSEXTRA);
		
		loadClass(PROTO_MARKET_DATA);
		
		loadClass(PROTO_REF_DATA);
		loadClass(PROTO_REF_DATA_SERVICE);
		
		loadClass(PROTO_PMESSAGE);
		loadClass(PORDER_SERVICE);
		loadClass(PROTO_PRBAC);
		
		loadClass(PROTO_PMARKET_DATA);
		loadClass(PROTO_PPORTFOLIO);
		loadClass(PROTO_QUOTA);
		loadClass(PROTO_PRODUCT);
		loadClass(PROTO_SERVICE_ASSET);
		loadClass(PROTO_ALGORITHM_TRADE);
		loadClass(PROTO_BASKET);
		loadClass(PORDER_SETTINGS);
		loadClass(PORDER_PPARTIESSERVICE);
		loadClass(PROTO_PMAINTENANCE);
		loadClass(PROTO_PCASHSERVICE);
		loadClass(PROTO_PMISCSERVICE);
		
		loadClass(PROTO_PWORKFLOW);
		loadClass(PROTO_PINSTRUCTION);
		loadClass(PROTO_PEXECUTION);
		loadClass(PROTO_RESOURCE_SERVICE);
		loadClass(PROTO_UNIFYRISK_SERVICE);
		
		loadClass(PROTO_STRATEGY_SERVICE);
		loadClass(PROTO_HEDGE_SERVICE);
		loadClass(PROTO_CALC_PCALCULATOR);
		loadClass(PROTO_PINSTRUCTION_MANAGEMENT);
		loadClass(PROTO_FOLLOW_UP_SERVICE);
		
		loadClass(PROTO_STRATEGYMONITOR);
		loadClass(PROTO_MARKET_SERVICE);
		
		loadClass(PROTO_PERSON_EXTACCNT);
		loadClass(PROTO_PCONTRACTSERVICE);
		loadClass(PROTO_ASSET_GRP);
		loadClass(PROTO_CCSREFDATA);
	}
	
	
	/**
	 * Resolves one outer class under the package prefix, for example proto.user.PUser to
	 * cms.tmx.datatype.proto.user.PUser, and registers each public nested class under
	 * cms.tmx.datatype.proto.user plus its simple name. A missing class is only logged, so the
	 * remaining loads still run. A name listed twice, as the PRbac one is, just rewrites the same
	 * entries.
	 */
	public void loadClass(String name) {
		try {
			Class<?> confClass = Class.forName(PROTO_PACKAGE_NAME + "." + name);
			String pName = confClass.getPackage().getName();
			Class[] subs = confClass.getClasses();
			for(Class<?> sub : subs) {
				map.put(pName + "." + sub.getSimpleName(), sub);
			}
		} catch (ClassNotFoundException e) {
			logger.error(e);
		}
	}
	
	

	@Override
	public byte[] pack(MEvent event) throws MException{
		Object obj = event.takeObj();
		// A null or non-protobuf object fails with code 999998 before anything is written.
		if(!(obj instanceof AbstractMessage)) {
			throw new MException(999998, "no pb object");
		}
		AbstractMessage message = AbstractMessage.class.cast(obj);
	    ByteArrayOutputStream bOutPut = new ByteArrayOutputStream();
	    DataOutputStream dOutPut = new DataOutputStream(bOutPut);
	    
	    // For a class cms.tmx.datatype.proto.user.Foo, ns is proto.user and typeName is
	    // proto.user.Foo followed by a NUL, 15 characters in all, so the written length counts the
	    // NUL too.
	    String ns = message.getClass().getPackage().getName().replace(PROTO_PACKAGE_NAME+".", "");
	    String typeName = String.format("%s.%s\0", ns, message.getClass().getSimpleName());
	    
	    try {
			// The length is a character count, while the bytes come from the default charset; the
			// two agree for ASCII class names.
			dOutPut.writeInt(typeName.length());
			dOutPut.write(typeName.getBytes());
			dOutPut.write(message.toByteArray());
		} catch (IOException e) {
			logger.error(e);
		}
	    
		return bOutPut.toByteArray();
	}
	
	@Override
	public void parse(MEvent event, DataInputStream is)
			throws MException {
		try {
			// Taken before readInt, so the content length must subtract the 4 length bytes: with
			// 120 bytes available and a 15-byte name, content is 101 bytes.
			int total = is.available();
			int len = is.readInt();
			// A negative length or one over 1024 means the stream is not framed as pack writes it,
			// so parsing fails with 999997 before allocating.
			if(len > 1024 || len < 0) {
				MException ex = new MException(999997, "wrong pb class name len: "+len);
				throw ex;
			}
			byte[] name = ByteOpUtils.createByteArray(len);
			byte[] content = ByteOpUtils.createByteArray(total-4-len);
			is.read(name);
			is.read(content);
			// The name still ends with the NUL from pack; trim removes it because it is below
			// space, so the lookup matches the map key.
			String className = PROTO_PACKAGE_NAME+"."+new String(name);
			
			Class<?> funcClass = map.get(className.trim());
			if(funcClass == null) {
				MException ex = new MException(999997, "unknown pb class: " + className);
				throw ex;
			}
			Method method = funcClass.getMethod(PARSE_METHOD, byte[].class);
			// parseFrom is static, so the class passed as receiver is ignored.
			Object obj = method.invoke(funcClass, content);
			event.setObj(obj);
		} catch(MException e) {
			throw e;
		} catch (Exception e) {
			logger.error("com exception: ",e);
			MException ex = new MException(999996, "后台返回数据不完整: "+e.getMessage());
			throw ex;
		}
	}
	
	@Override
	public byte getBodyType() {
		return HeadItem.MsgBodyType.PROTOBUF;
	}

	@Override
	public byte[] getTargetBS() {
		return szTargetBS;
	}
}
