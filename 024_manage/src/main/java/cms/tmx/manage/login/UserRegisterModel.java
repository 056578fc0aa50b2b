/*
 * Holds the values of the registration form and turns them into a PUser.UserRegisterReq sent
 * through the injected IUserApi. The dialog fills it with the setters and then calls userRegister.
 * The instruction mode constants are shared with the dialog, so the fields it shows and the fields
 * sent here follow the same mode numbers.
 */
package cms.tmx.manage.login;

import cms.tmx.api.mng.IUserApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.javafx.MxNode;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <pre> UserRegisterDialog的数据模型类 </pre>
 * 
 */
@Creatable
public class UserRegisterModel {

	private static final Logger logger = LogManager.getLogger(UserRegisterModel.class);

	private String product = "";
	private MxNode instMode;
	/**
	 * Only ever set through setUserMode, so it holds SINGLE_USER (1) or MULTI_USER (2); before
	 * that call it is 0.
	 */
	private int userMode;
	private String trader = "";
	private String adviser = "";
	private String manager = "";
	private String admin = "";
	private String risk = "";
	private String phone = "";

	private static final int SINGLE_USER = 1;
	private static final int MULTI_USER = 2;
	public static final int INST_MODEL_SINGLE_TRADER = 1;
	public static final int INST_MODEL_MANAGER_TRADER = 2;
	public static final int INST_MODEL_ADVISER_TRADER = 3;
	public static final int INST_MODEL_ADIVSER_MANAGER = 4;

	@Inject
	private IUserApi userApi;

	/**
	 * 提交注册信息
	 * 
	 * @throws MException
	 */
	public void userRegister() throws MException {
		// setInstMode must be called first, because the mode's raw text is parsed as an int here
		// and a non-numeric value throws NumberFormatException.
		PUser.UserRegisterReq.Builder req = PUser.UserRegisterReq.newBuilder();
		req.setProductName(product);
		int instModeValue = Integer.parseInt(instMode.getRaw());
		req.setInstModeValue(instModeValue);
		req.setUserModeValue(userMode);
		req.setAdministrator(admin);
		req.setTelephone(phone);
		// Role fields are sent only in multi user mode, and only the ones the mode uses. For
		// example, mode 3 sends trader, adviser and risk, and mode 1 sends the trader as a single
		// trader. An unmatched mode sends only the common fields.
		if (userMode == MULTI_USER) {
			switch (instModeValue) {
			case INST_MODEL_SINGLE_TRADER:
				req.setSingleTrader(trader);
				break;
			case INST_MODEL_MANAGER_TRADER:
				req.setTrader(trader);
				req.setInvestManager(manager);
				req.setRiskController(risk);
				break;
			case INST_MODEL_ADVISER_TRADER:
				req.setTrader(trader);
				req.setInvestAdvisor(adviser);
				req.setRiskController(risk);
				break;
			case INST_MODEL_ADIVSER_MANAGER:
				req.setTrader(trader);
				req.setInvestAdvisor(adviser);
				req.setInvestManager(manager);
				req.setRiskController(risk);
				break;
			default:
				break;
			}
		}

		// The id returned by the service is only logged. An MException from the call propagates to
		// the caller, and the success log line is then skipped.
		String id = userApi.userRegister(req.build());
		logger.info(new StringBuilder("user register succeed ").append(id).toString());
	}

	/**
	 * 对象getter setter
	 */
	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public MxNode getInstMode() {
		return instMode;
	}

	public void setInstMode(MxNode instMode) {
		this.instMode = instMode;
	}

	public int getUserMode() {
		return userMode;
	}

	/**
	 * Maps the dialog's single-mode flag onto the numeric user mode sent in the request.
	 */
	public void setUserMode(boolean single) {
		this.userMode = single ? SINGLE_USER : MULTI_USER;
	}

	public String getTrader() {
		return trader;
	}

	public void setTrader(String trader) {
		this.trader = trader;
	}

	public String getAdviser() {
		return adviser;
	}

	public void setAdviser(String adviser) {
		this.adviser = adviser;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getRisk() {
		return risk;
	}

	public void setRisk(String risk) {
		this.risk = risk;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public IUserApi getUserApi() {
		return userApi;
	}

	public void setUserApi(IUserApi userApi) {
		this.userApi = userApi;
	}
}
