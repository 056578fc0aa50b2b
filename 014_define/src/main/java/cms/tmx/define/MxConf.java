/*
 * Holds the client's shared constants: file and resource names, string identifiers for windows,
 * parts, perspectives and commands, keys looked up in property files, field lengths and step
 * sizes, page sizes, server-type names, numeric codes, and paired job and trigger keys. Nothing is
 * computed. Every member is a public static final String, int or double set from a literal, so
 * Java treats each one as a compile-time constant and copies its value into every class that reads
 * it. Changing a value therefore needs the modules that use it to be recompiled as well. Several
 * distinct constants hold equal strings, so code that compares by value cannot tell them apart.
 */
package cms.tmx.define;

/**
 * The class declares only constants, with no instance fields and no methods, so it carries no
 * state that could change at run time.
 */
public class MxConf {

    /**
     * Product label and version number in one string, separated by a single space.
     */
    public static final String PROD_VERSION = "CMSTMX 1.0.0";
    /**
     * Many of the dotted identifiers below start with this prefix. For example, MAIN_WINDOW_ID is
     * this prefix followed by ".twin.main". The upper-case hyphenated identifiers start with
     * CMS-TMX instead, so they do not share it.
     */
    public static final String PROD_PLUGIN_PREFIX = "cms.tmx";

    /**
     * Charset name in lower case. Charset.forName matches names without regard to case, so this
     * resolves the same as the upper-case spelling.
     */
    public static final String ENCODING = "utf-8";

    /**
     * A bare file name with no directory part. Its location comes from whatever folder it is
     * joined to. It differs from DBS_FILES_NAME ("cache.db").
     */
    public static final String DB_FILE = "client.db";

    /**
     * Properties file name. Keys such as SERVER_IP and BASE_PATH further down hold the names of
     * entries, not these file names.
     */
    public static final String CONF_FILE = "client.properties";

    public static final String LOG_FILE = "log4j2.xml";

    /**
     * Properties file name, kept apart from CONF_FILE and USER_FILE.
     */
    public static final String MENU_ID_FILE = "menu_id.properties";

    public static final String USER_FILE = "user.properties";

    /**
     * Plain-text file, unlike the three properties files declared above it.
     */
    public static final String SET_CONF_FILE = "set_conf.txt";

    /**
     * The leading slash makes this an absolute resource path. With Class.getResource or
     * getResourceAsStream, it resolves from the classpath root rather than from this class's
     * package.
     */
    public static final String ZX_TEMPLATE_FILE = "/res/中信证券流水模板.XLS";

    /**
     * Sits in the same /res folder as the template above. This name ends in lower-case .xls while
     * that one ends in .XLS. Resource lookup inside a jar matches case exactly, so each literal
     * must equal the stored file name character for character.
     */
    public static final String JT_TEMPLATE_FILE = "/res/建投证券流水模板.xls";

    /**
     * 组件标识符
     */
    public static final String CMS_TMX_PER_MAIN = "cms.tmx.app.per.main";

    /**
     * Unlike CMS_TMX_PER_MAIN, this identifier has no ".app" segment. The two differ by more than
     * their last word.
     */
    public static final String CMS_TMX_PER_INIT = "cms.tmx.per.init";

    public static final String CMS_TMX_PERSTACK_MAIN = "cms.tmx.perstack.main";

    /**
     * LOGIN_WINDOW_ID and PROFESSIONAL_LOGIN_WINDOW_ID share this value's "cms.tmx.twin." prefix.
     */
    public static final String MAIN_WINDOW_ID = "cms.tmx.twin.main";

    public static final String HOME_PAGE = "cms.tmx.finance.part.homepage";

    public static final String HOME_PAGE_TREE = "cms.tmx.manage.part.main.function";

    /**
     * Contains the mixed-case segment "MenuTree". String.equals is case-sensitive, so a
     * lower-cased copy of this id would not match it.
     */
    public static final String MENU_TREE = "cms.tmx.manage.part.MenuTree";

    public static final String LOGIN_PART = "cms.tmx.manage.part.login";

    public static final String LOGIN_WINDOW_ID = "cms.tmx.twin.login";

    /**
     * Equals LOGIN_WINDOW_ID with ".pro" appended. A startsWith test on the login id therefore
     * matches both windows, while equals separates them.
     */
    public static final String PROFESSIONAL_LOGIN_WINDOW_ID = "cms.tmx.twin.login.pro";

    /**
     * The value carries a "cmd" segment, like RESTORE_PERSPECTIVE, rather than the "part" segment
     * of the part ids.
     */
    public static final String DEATCH_PART = "cms.tmx.app.cmd.detachpart";

    public static final String RESTORE_PERSPECTIVE = "cms.tmx.app.cmd.restoreper";

    /**
     * Ends in "ps.right". The "ps" segment also appears in INSTRUCTION_SHORTCUT_PS.
     */
    public static final String MAIN_PART_STACK = "cms.tmx.app.ps.right";

    /**
     * 股票交易窗口标识
     */

    public static final String PORTFOLIO_INSTRUCTION_EXCUTION_PART = "cms.tmx.instructions.part.portfolio.execution";

    /**
     * Approve and execution ids here come in pairs that differ only in their last segment.
     * Renaming one side of a pair leaves the other unchanged.
     */
    public static final String PORTFOLIO_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.portfolio.approve";

    /**
     * The convertible pair uses a "cp" segment and ends in "exec" and "pass", not "execution" and
     * "approve" like the neighbouring pairs.
     */
    public static final String PORTFOLIO_INSTRUCTION_CONVERTIBLE_EXCUTION_PART = "cms.tmx.instructions.cp.portfolio.convertible.exec";

    public static final String PORTFOLIO_INSTRUCTION_CONVERTIBLE_APPROVE_PART = "cms.tmx.instructions.cp.portfolio.convertible.pass";

    /**
     * Equals PORTFOLIO_INSTRUCTION_APPROVE_PART with ".mail" appended, so a prefix test on that id
     * also matches this one.
     */
    public static final String PORTFOLIO_INSTRUCTION_APPROVE_MAIL_PART = "cms.tmx.instructions.part.portfolio.approve.mail";

    /**
     * Follows the same pattern as the line above, with a "hkwolun" segment inserted before
     * ".approve.mail".
     */
    public static final String PORTFOLIO_INSTRUCTION_HKWOLUN_APPROVE_MAIL_PART = "cms.tmx.instructions.part.portfolio.hkwolun.approve.mail";

    public static final String REGULAR_INSTRUCTION_EXCUTION_PART = "cms.tmx.instructions.part.regular.execution";

    public static final String REGULAR_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.regular.approve";

    public static final String REGULAR_INSTRUCTION_AUTOTROPHY_PART = "cms.tmx.instructions.part.regular.instruct.autotrophy";

    /**
     * The previous value with ".zy" appended.
     */
    public static final String REGULAR_INSTRUCTION_AUTOTROPHY_PART_ZY = "cms.tmx.instructions.part.regular.instruct.autotrophy.zy";
    /**
     * 新股申购交易窗口标识
     */
    public static final String NEWSTOCK_INSTRUCTION_EXCUTION_PART = "cms.tmx.newstock.part.instruction.execution";

    public static final String NEWSTOCK_INSTRUCTION_APPROVE_PART = "cms.tmx.newstock.part.instruction.approve";

    /**
     * The portfolio variants put "portfolio" before "newstock". The plain newstock ids above have
     * no such segment.
     */
    public static final String NEWSTOCK_PORTFOLIO_INSTRUCTION_EXCUTION_PART = "cms.tmx.portfolio.newstock.part.instruction.execution";

    public static final String NEWSTOCK_PORTFOLIO_INSTRUCTION_APPROVE_PART = "cms.tmx.portfolio.newstock.part.instruction.approve";

    /**
     * The value ends in "rationed.execution", even though the constant name says approve.
     */
    public static final String RATIONED_INSTRUCTION_APPROVE_PART = "cms.tmx.newstock.part.instruction.rationed.execution";

    /**
     * 组合篮子交易窗口标识
     */
    public static final String PTFBASKET_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.portfolio.basket.approve";
    /**
     * PTFBASKET_INSTRUCTION_APPROVE_PART with ".mail" appended, the same suffix rule used by the
     * portfolio approve id.
     */
    public static final String PTFBASKET_INSTRUCTION_APPROVE_MAIL_PART = "cms.tmx.instructions.part.portfolio.basket.approve.mail";

    public static final String PTFBASKET_INSTRUCTION_EXCUTION_PART = "cms.tmx.instructions.part.portfolio.basket.execution";

    /**
     * 普通篮子交易窗口标识
     */

    public static final String BASKET_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.basket.approve";

    /**
     * Pairs with BASKET_INSTRUCTION_APPROVE_PART and differs only in its last segment.
     */
    public static final String BASKET_INSTRUCTION_EXCUTION_PART = "cms.tmx.instructions.part.basket.execution";

    /**
     * 固收 – 固定收益大宗交易委托审核查询
     */

    public static final String BLOCK_INSTRUCTION_APPROVE_PART = "cms.tmx.block.cp.up.left.part.approve";

    /**
     * The block pair sits under "block.cp.up.left.part", a deeper path than the
     * "instructions.part" ids.
     */
    public static final String BLOCK_INSTRUCTION_EXCUTION_PART = "cms.tmx.block.cp.up.left.part.execute";
    /**
     * 篮子委托组合篮子委托查询
     */
    public static final String INSTRUCTION_SHORTCUT_BASKET_PART = "cms.tmx.instructions.part.shortcut.basketorder.query";

    /**
     * Shares the "shortcut.basketorder" stem with INSTRUCTION_SHORTCUT_BASKET_PART and swaps
     * "query" for "execution".
     */
    public static final String INSTRUCTION_SHORTCUT_BASKET_EXCUTION_PART = "cms.tmx.instructions.part.shortcut.basketorder.execution";

    /**
     * 固收 – 固定收益委托审核查询
     */

    public static final String FIXED_INCOME_INSTRUCTION_APPROVE_PART = "cms.tmx.block.cp.fixedIncome.up.left.part.approve";

    /**
     * Contains the camel-case segment "fixedIncome". Its hyphenated counterparts spell it
     * FIXEDINCOME.
     */
    public static final String FIXED_INCOME_INSTRUCTION_EXCUTION_PART = "cms.tmx.block.cp.fixedIncome.up.left.part.execute";

    /**
     * 账户调整交易委托审核查询
     */

    public static final String ADJUST_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.ccs.adj.approve";

    /**
     * The value ends in ".execute", while other execution ids in this file end in ".execution".
     */
    public static final String ADJUST_INSTRUCTION_EXECTION_PART = "cms.tmx.instructions.part.ccs.adj.execute";

    /**
     * ADJUST_QUERY_PART and ADJUST_INSTRUCTION_QUERY_PART differ by the ".instruction" segment
     * alone.
     */
    public static final String ADJUST_QUERY_PART = "cms.tmx.instructions.part.ccs.adj.query";

    public static final String ADJUST_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.ccs.adj.instruction.query";

    public static final String ADJUST_PART_TERGET = "cms.tmx.instructions.part.ccs.adj.terget";

    public static final String ADJUST_PART_DERICT = "cms.tmx.instructions.part.ccs.adj.derict";


    /**
     * 组合调整委托查询
     */

    public static final String PTFADJUST_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.port.adj.approve";

    /**
     * Mirrors ADJUST_INSTRUCTION_EXECTION_PART, with "port.adj" in place of "ccs.adj".
     */
    public static final String PTFADJUST_INSTRUCTION_EXECTION_PART = "cms.tmx.instructions.part.port.adj.execute";

    public static final String PTFADJUST_QUERY_PART = "cms.tmx.instructions.part.port.adj.query";

    public static final String PTFADJUST_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.port.adj.instruction.query";

    public static final String PTFADJUST_PART_TERGET = "cms.tmx.instructions.part.port.adj.terget";

    public static final String PTFADJUST_PART_DERICT = "cms.tmx.instructions.part.port.adj.derict";

    /**
     * The futures pair uses ".approve" and ".execution" under a "future.instructions.part" path.
     */
    public static final String FUTURE_INSTRUCTIONS_PART_APPROVE = "cms.tmx.future.instructions.part.approve";
    public static final String FUTURE_INSTRUCTIONS_PART_EXECUTION = "cms.tmx.future.instructions.part.execution";


    /**
     * 交易委托查询总览部件标识
     */
    public static final String CCS_TRADE_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.regular.instruct.query";

    /**
     * Ends in "creater.query.zy". It is not CCS_TRADE_INSTRUCTION_QUERY_PART with ".zy" appended;
     * the two differ in their middle segments too.
     */
    public static final String CCS_TRADE_INSTRUCTION_QUERY_PART_ZY = "cms.tmx.instructions.part.regular.instruction.creater.query.zy";

    public static final String CCS_TRADE_UNFINISHED_QUERY_PART = "cms.tmx.instructions.part.regular.unfinished.query";

    public static final String CCS_TRADE_ALGO_QUERY_PART = "cms.tmx.instructions.part.regular.algo.query";

    public static final String CCS_PORTF_TRADE_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.portfolio.instruct.query";

    public static final String CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART = "cms.tmx.instructions.part.portfolio.instruct.mail.query";

    public static final String CCS_PORTF_TRADE_UNFINISHED_QUERY_PART = "cms.tmx.instructions.part.portfolio.unfinished.query";

    /**
     * Inserts "repo" after "portfolio", compared with CCS_PORTF_TRADE_UNFINISHED_QUERY_PART.
     */
    public static final String CCS_PORTF_REPO_TRADE_UNFINISHED_QUERY_PART = "cms.tmx.instructions.part.portfolio.repo.unfinished.query";

    public static final String CCS_PORTF_TRADE_ALGO_QUERY_PART = "cms.tmx.instructions.part.portfolio.algo.query";

    public static final String CCS_PORTF_REPO_TRADE_ALGO_QUERY_PART = "cms.tmx.instructions.part.portfolio.repo.algo.query";

    public static final String CCS_BASKET_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.basket.instruction.query";

    public static final String CCS_BASKET_TASK_QUERY_PART = "cms.tmx.instructions.part.basket.task";

    public static final String CCS_BASKET_ALGO_QUERY_PART = "cms.tmx.instructions.part.basket.algo.query";

    public static final String CCS_PORTF_BASKET_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.portfolio.basket.instruction.query";

    public static final String CCS_PORTF_BASKET_TASK_QUERY_PART = "cms.tmx.instructions.part.portfolio.basket.task";

    /**
     * Ends in "algorithm.query", while the other algo query ids end in "algo.query".
     */
    public static final String CCS_PORTF_BASKET_ALGO_QUERY_PART = "cms.tmx.instructions.part.portfolio.basket.algorithm.query";

    public static final String BLOCK_INSTRUCTION_QUERY_PART = "cms.tmx.block.part.instruct.query";

    /**
     * Lower-case, dotted form of FIXED_INCOME_INSTRUCTION_QUERY, with "fixedIncome" in camel case.
     */
    public static final String FIXED_INSTRUCTION_QUERY_PART = "cms.tmx.block.part.fixedIncome.instruct.query";
    /**
     * 期货当日委托查询
     */
    public static final String CMS_TMX_FUTURE_PART_UNORDER = "cms.tmx.future.part.unorder";
    /**
     * Dotted form of FUTURES_INSTRUCTION_QUERY.
     */
    public static final String CMS_TMX_FUTURE_INSTRUCTIONS_PART_INSTRUCT_QUERY = "cms.tmx.future.instructions.part.instruct.query";
    /**
     * 分区标识
     */

    // 查询模块
    public static final String STOCK_UNFINISHEDORDER = "CMS-TMX-STOCK-PART-UNFINISHEDORDER";

    /**
     * The upper-case hyphenated ids form a second naming scheme. Many of them equal a dotted id
     * above with the dots turned into hyphens and the letters upper-cased. For example,
     * CCS_TRADE_UNFINISHED_QUERY_PART, "cms.tmx.instructions.part.regular.unfinished.query",
     * becomes REGULAR_UNFINISHEDORDER, "CMS-TMX-INSTRUCTIONS-PART-REGULAR-UNFINISHED-QUERY".
     */
    public static final String STOCK_POSITION = "CMS-TMX-STOCK-PART-POSITION";

    public static final String FUND_UNFINISHEDORDER = "CMS-TMX-FUND-PART-UNFINISHEDORDER";

    public static final String FUND_POSITION = "CMS-TMX-FUND-PART-POSITION";

    /**
     * Although the constant name starts with ETF, the value sits under the FUND segment.
     */
    public static final String ETF_UNFINISHEDORDER = "CMS-TMX-FUND-PART-QUERY-UNFINISHED";

    public static final String BOND_UNFINISHEDORDER = "CMS-TMX-BOND-PART-UNFINISHEDORDER";

    public static final String BOND_POSITION = "CMS-TMX-BOND-PART-POSITION";

    public static final String REPOBOND_UNFINISHEDORDER = "CMS-TMX-BOND-PART-REPO-UNFINISHEDORDER";

    public static final String REPOBOND_POSITION = "CMS-TMX-BOND-PART-REPO-POSITION";

    public static final String REGULAR_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-UNFINISHED-QUERY";

    /**
     * Not a hyphenated copy of any dotted id in this file. Its CCSUNFINISHEDORDER segment appears
     * nowhere else here.
     */
    public static final String REGULAR_UNFINISHEDORDER_ZY = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-CCSUNFINISHEDORDER-CREATER-QUERY-ZY";

    /**
     * Holds the same string as REGULAR_INSTRUCTION_QUERY further down. Both are literals, so they
     * are equal under equals and are the same interned String.
     */
    public static final String REGULAR_INSTRUCTION = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCT-QUERY";

    public static final String REGULAR_POSITION = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-POSITION-QUERY";

    public static final String REGULAR_POSITION_ZY = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-POSITION-CARRIED-FORWARD-QUERY-ZY";

    public static final String PORTFOLIO_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-UNFINISHED-QUERY";

    /**
     * Holds the same string as PORTFOLIO_INSTRUCTION_QUERY.
     */
    public static final String PORTFOLIO_INSTRUCTION = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY";

    public static final String PORTFOLIO_POSITION = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-POSITION-QUERY";

    public static final String PORTFOLIO_REPO_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-REPO-UNFINISHED-QUERY";

    public static final String PORTFOLIO_REPO_POSITION = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-REPO-POSITION-QUERY";

    public static final String BASKET_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-BASKET-UNFINISHED-QUERY";

    /**
     * Holds the same string as BASKET_INSTRUCTION_QUERY. It is also the hyphenated form of
     * CCS_BASKET_INSTRUCTION_QUERY_PART.
     */
    public static final String BASKET_INSTRUCTION = "CMS-TMX-INSTRUCTIONS-PART-BASKET-INSTRUCTION-QUERY";

    public static final String BASKET_POSITION = "CMS-TMX-INSTRUCTIONS-PART-BASKET-POSITION-QUERY";

    public static final String PORTFOLIOBASKET_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-UNFINISHED-QUERY";

    /**
     * Holds the same string as PORTFOLIO_BASKET_INSTRUCTION_QUERY.
     */
    public static final String PORTFOLIOBASKET_INSTRUCTION = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-INSTRUCTION-QUERY";

    public static final String PORTFOLIOBASKET_POSITION = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-POSITION-QUERY";

    /**
     * Hyphenated form of CCS_BASKET_TASK_QUERY_PART, "cms.tmx.instructions.part.basket.task".
     */
    public static final String BASKET_TASK = "CMS-TMX-INSTRUCTIONS-PART-BASKET-TASK";

    public static final String PORTFOLIO_BASKET_TASK = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-TASK";

    /**
     * Hyphenated form of HKWOLUN_TRADE_UNFINISHED_QUERY_PART.
     */
    public static final String HKWOLUN_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-HKWOLUN-UNFINISHED-QUERY";

    public static final String HKWOLUN_PORTFOLIO_UNFINISHEDORDER = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-HKWOLUN-UNFINISHED-QUERY";

    public static final String CMS_TMX_CONDITION_PART_UNFINISHED = "CMS-TMX-CONDITION-PART-UNFINISHED";

    public static final String RATIONED_UNFINISHED_QUERY = "CMS-TMX-STOCK-PART-RATIONED-UNFINISHED";

    /**
     * Upper-case, hyphenated form of CMS_TMX_FUTURE_PART_UNORDER. "cms.tmx.future.part.unorder"
     * becomes "CMS-TMX-FUTURE-PART-UNORDER".
     */
    public static final String FUTURE_UNFINISHEDORDER = "CMS-TMX-FUTURE-PART-UNORDER";

    public static final String FUTURE_POSITION = "CMS-TMX-FUTURE-PART-POSITION";

    public static final String SGE_POSITION = "CMS-TMX-FUTURE-PART-SGE-POSITION";
    //期货策略交易
    public static final String FUTURE_STRATEGY_UNFINISHEDORDER = "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHEDORDER";
    /**
     * These futures ids use FUTURES, plural, while FUTURE_UNFINISHEDORDER above uses FUTURE.
     */
    public static final String FUTURE_STRATEGY_UNFINISHED_HEDGE = "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHED-HEDGE";
    /**
     * The value ends in "HEDGE_LIST", joined by an underscore. Splitting it on hyphens leaves
     * HEDGE_LIST as one token.
     */
    public static final String FUTURE_STRATEGY_UNFINISHED_HEDGE_LIST = "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHED-HEDGE_LIST";
    //期货套利交易
    public static final String FUTURE_ARBITRAGE_UNFINISHEDORDER = "CMS-TMX-FUTURES-PART-ARBITRAGE-UNFINISHED-ORDER";


    // 交易模块
    public static final String REGULAR_INSTRUCTION_QUERY = "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCT-QUERY";

    /**
     * Same string as PORTFOLIO_INSTRUCTION in the block above.
     */
    public static final String PORTFOLIO_INSTRUCTION_QUERY = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY";

    public static final String BASKET_INSTRUCTION_QUERY = "CMS-TMX-INSTRUCTIONS-PART-BASKET-INSTRUCTION-QUERY";

    public static final String PORTFOLIO_BASKET_INSTRUCTION_QUERY = "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-INSTRUCTION-QUERY";

    /**
     * Hyphenated form of ADJUST_INSTRUCTION_QUERY_PART.
     */
    public static final String ACCOUNTADJ_INSTRUCTION_QUERY = "CMS-TMX-INSTRUCTIONS-PART-CCS-ADJ-INSTRUCTION-QUERY";

    /**
     * Hyphenated form of PTFADJUST_INSTRUCTION_QUERY_PART.
     */
    public static final String PORTFADJ_INSTRUCTION_QUERY = "CMS-TMX-INSTRUCTIONS-PART-PORT-ADJ-INSTRUCTION-QUERY";

    /**
     * Hyphenated form of BLOCK_INSTRUCTION_QUERY_PART.
     */
    public static final String BLOCK_INSTRUCTION_QUERY = "CMS-TMX-BLOCK-PART-INSTRUCT-QUERY";

    /**
     * Hyphenated form of FIXED_INSTRUCTION_QUERY_PART. The camel-case "fixedIncome" becomes
     * FIXEDINCOME when upper-cased.
     */
    public static final String FIXED_INCOME_INSTRUCTION_QUERY = "CMS-TMX-BLOCK-PART-FIXEDINCOME-INSTRUCT-QUERY";

    /**
     * Hyphenated form of CMS_TMX_FUTURE_INSTRUCTIONS_PART_INSTRUCT_QUERY.
     */
    public static final String FUTURES_INSTRUCTION_QUERY = "CMS-TMX-FUTURE-INSTRUCTIONS-PART-INSTRUCT-QUERY";

    /**
     * Ends in the camel-case segment "disklessModelPart".
     */
    public static final String CMS_TMX_DISKLESS_PART_DISKLESSMODELPART = "cms.tmx.diskless.part.disklessModelPart";

    // 快速下单

    public static final String INSTRUCTION_SHORTCUT_CP = "cms.tmx.instructions.cp.shortcut";

    /**
     * Shares the "shortcut" suffix with INSTRUCTION_SHORTCUT_CP, under a "ps" segment instead of
     * "cp".
     */
    public static final String INSTRUCTION_SHORTCUT_PS = "cms.tmx.instructions.ps.shortcut";

    public static final String INSTRUCTION_SHORTCUT_QUERY_PART = "cms.tmx.instructions.part.shortcut.instruct.query";

    public static final String INSTRUCTION_SHORTCUT_UNFINISHED_PART = "cms.tmx.instructions.part.shortcut.unfinished.query";

    public static final String INSTRUCTION_SHORTCUT_ORDER_PART = "cms.tmx.instructions.part.shortcut.order.query";

    public static final String INSTRUCTION_SHORTCUT_DEAL_PART = "cms.tmx.instructions.part.shortcut.deal.query";

    public static final String INSTRUCTION_SHORTCUT_ACCOUNT_PART = "cms.tmx.instructions.part.shortcut.account.query";

    public static final String INSTRUCTION_SHORTCUT_POSITION_PART = "cms.tmx.instructions.part.shortcut.position.query";

    public static final String INSTRUCTION_SHORTCUT_ORDERSUM_PART = "cms.tmx.instructions.part.shortcut.ordersum.query";

    /**
     * IP、PORT参数
     */
    public static final String SERVER_TYPE = "uap.server.type";

    /**
     * Every SERVER_* key in this group starts with "uap.server.".
     */
    public static final String SERVER_FUNCTION = "uap.server.function";

    public static final String SERVER_ID = "uap.server.id";

    public static final String SERVER_TIMEOUT = "uap.server.timeout";

    public static final String SERVER_IP = "uap.server.ip";

    public static final String SERVER_PORT = "uap.server.port";

    public static final String SERVER_NAME = "uap.server.name";

    public static final String SERVER_SESSION_CARE = "uap.server.session.care";

    /**
     * The three function keys are SERVER_FUNCTION with ".login", ".sub" or ".call" appended. A
     * prefix test on SERVER_FUNCTION therefore matches all three.
     */
    public static final String UAP_SERVER_FUNCTION_LOGIN = "uap.server.function.login";

    public static final String UAP_SERVER_FUNCTION_SUB = "uap.server.function.sub";

    public static final String UAP_SERVER_FUNCTION_CALL = "uap.server.function.call";

    /**
     * Same string as ITEM_SERVER_HEART_BEAT_INTERVAL, and it lacks the "uap." prefix that the keys
     * just above carry.
     */
    public static final String SERVER_HB_INTERVAL = "server.hb.interval";

    /**
     * 文件Key
     */
    public static final String BASE_PATH = "base.path";

    /**
     * BASE_PATH, USER_PATH, CONF_PATH and DB_FILE_PATH are dotted key names. The *_FOLDER names
     * below are the bare directory names themselves.
     */
    public static final String USER_PATH = "user.path";

    public static final String CONF_PATH = "conf.path";

    public static final String DB_FILE_PATH = "db.file.path";

    /**
     * Same string as the USERS key further down.
     */
    public static final String USERS_FOLDER_NAME = "users";

    public static final String DBS_FOLDER_NAME = "dbs";

    /**
     * Distinct from DB_FILE ("client.db").
     */
    public static final String DBS_FILES_NAME = "cache.db";

    public static final String CONF_FOLDER_NAME = "conf";

    /**
     * The download, message, data and log folder names are single lower-case words with no
     * separators.
     */
    public static final String DOWNLOAD_FOLDER = "download";

    public static final String MESSAGE_FOLDER = "message";

    public static final String DATA_FOLDER = "data";

    public static final String LOG_FOLDER = "log";

    /**
     * user标识
     */

    public static final String USERS = "users";
    /**
     * Singular form of the USERS key.
     */
    public static final String USER = "user";
    /**
     * Plural key names, set apart from the single-value SERVER_IP and SERVER_PORT keys.
     */
    public static final String IPS = "ips";
    public static final String PORTS = "ports";
    public static final String PASSWD = "passwd";

    public static final String PROXY_TYPE = "proxy.type"; //NOPROXY HTTP
    /**
     * The proxy keys share the "proxy." prefix. The recognised type values are listed in the
     * comment beside PROXY_TYPE.
     */
    public static final String PROXY_IP = "proxy.ip";
    public static final String PROXY_PORT = "proxy.port";
    public static final String PROXY_USERNAME = "proxy.username";
    public static final String PROXY_PASSWORD = "proxy.password";
    public static final String HTTP_QUOTE = "http.quote"; //是否开启http行情 yes no

    public static final String PROMPT_CBOX = "prompt.cbox";

    /**
     * The four base-URL keys all end in ".base.url". WEB_BASE_CLIENT_URL_KEY uses "web.domain"
     * instead.
     */
    public static final String QUOTE_BASE_URL = "quote.base.url";
    public static final String WEB_BASE_URL = "web.base.url";
    public static final String XUN_BASE_URL = "xun.base.url";
    public static final String ALGO_BASE_URL = "algo.base.url";
    public static final String ADDRESS = "address";

    // 故障npv管理推送数据
    public static final String FAILED_IP = "failed_ip";
    /**
     * Uses underscores, unlike the dotted keys around it.
     */
    public static final String FAILED_PORT = "failed_port";

    public static final String DATA_EXPORT = "data.export";

    // 窗口主题
    public static final String APP_THEME = "app_theme";
    /**
     * Uses a dotted key, while APP_THEME above uses an underscore.
     */
    public static final String WEB_DEBUG = "web.debug";
    public static final String DISABLE_CACHE = "web.cache.disable";
    public static final String RECORD_POP = "record.pop";

    // 期货客户端模式
    public static final String CLIENT_TYPE = "client.type";
    /**
     * Plural key. CTP_BROKER is singular.
     */
    public static final String FEMAS_BROKERS = "femas.brokers";
    public static final String CTP_BROKER = "ctp.broker";

    // 用户最近登录方式
    public static final String USER_LAST_LOGIN_TYPE = "last.type";
    /**
     * The login-type codes are the strings "1" and "2", not ints, so they must be compared with
     * equals.
     */
    public static final String USER_LOGIN_PARTY_TYPE = "1";
    public static final String USER_LOGIN_PERSON_TYPE = "2";

    // 期货用户设置
    public static final String FEMAS_PWD = "femas.pwd";
    /**
     * CTP_APP_ID and CTP_PWD share the "ctp." prefix with CTP_BROKER, and FEMAS_PWD shares
     * "femas." with FEMAS_BROKERS.
     */
    public static final String CTP_APP_ID = "ctp.appid";
    public static final String CTP_PWD = "ctp.pwd";

    // 全局热键
    public static final String GLOBAL_HOTKEY = "global.hotkey";
    // 新窗口
    public static final String NEW_FRAME = "newframe";


    // 参数服务器
    public static final String REF_DATA_SERVER = "ref.data.server";
    /**
     * Same string as SERVER_HB_INTERVAL.
     */
    public static final String ITEM_SERVER_HEART_BEAT_INTERVAL = "server.hb.interval";


    /**
     * Three spellings of the proxy choice: a Chinese label for no proxy, the lower-case word
     * "http", and a Chinese label for an HTTP proxy. An equals test against one spelling does not
     * match the others.
     */
    public static final String PROXY_NO_HTTP = "不使用代理";
    public static final String PROXY_HTTP = "http";
    public static final String PROXY_HTTP_2 = "HTTP代理";


    /**
     * 精度标识
     */
    // 价格
    public static final int PRICE_LEN = 6;
    // 金额
    public static final int MONEY_LEN = 12;
    // 基金市值精度
    public static final int FUNDMONEY_LEN = 15;
    // 合约ID
    public static final int CONTRACT_ID_LEN = 50;
    // 百分比长度
    public static final int PCT_LEN = 5;
    // 价格小数字节
    public static final int PRICE_SCALE_FOUR = 4;
    //ETF 价格小数字节
    public static final int PRICE_SCALE_THREE = 3;
    // 价格小数字节（两位）
    public static final int PRICE_SCALE_TWO = 2;
    // 金额小数字节
    public static final int MONEY_SCALE = 2;
    // 百分比小数字节
    public static final int PCT_SCALE = 2;
    // 百分比小数字节
    public static final int PCT_SCALE_THREE = 3;
    // 证券数量长度
    public static final int COUNT_LEN = 9;
    // 证券数量长度
    public static final int COUNT_LEN_LONG = 11;


    // 价格最小单位
    public static final double SPRICE_UNIT = 0.01;
    // 证券数量最小单位
    public static final int COUNT_UNIT = 100;
    // 可转债数量最小步骤
    public static final int COUNT_UNIT_BOND_CONVERT = 10;
    // 债券最小数量未1
    public static final int COUNT_UNIT_BOND_SH = 1;
    // 可转债最小数量未10
    public static final int COUNT_UNIT_BOND_SZ = 10;
    // 期货数量最小单位
    public static final int COUNT_UNIT_FUTURE = 1;
    // 金额最小单位
    public static final double MONEY_UNIT = 0.01;
    // 价格微调
    public static final double SPIN_UNIT = 0.001;
    // 回购价格微调
    public static final double REPO_UNIT = 0.005;
    // 百分比微调
    public static final double SPIN_UNIT_PCT = 0.01;


    // 一位
    public static final int ONE_LEN = 1;
    // 两位
    public static final int TWO_LEN = 2;
    // 三位
    public static final int THREE_LEN = 3;
    // 四位
    public static final int FOUR_LEN = 4;
    // 五位
    public static final int FIVE_LEN = 5;
    // 八位
    public static final int EIGHT_LEN = 8;
    // 证券代码长度
    public static final int SEC_CODE_LEN = 6;
    // UUID长度
    public static final int UUID_LEN = 20;
    /**
     * Each VARCHAR_n constant holds the number n.
     */
    public static final int VARCHAR_2 = 2;
    public static final int VARCHAR_3 = 3;
    public static final int VARCHAR_4 = 4;
    public static final int VARCHAR_5 = 5;
    public static final int VARCHAR_7 = 7;
    public static final int VARCHAR_16 = 16;
    // 32
    public static final int VARCHAR_32 = 32;
    // 48
    public static final int VARCHAR_48 = 48;
    // 64
    public static final int VARCHAR_64 = 64;
    // 128
    public static final int VARCHAR_128 = 128;
    // 255
    public static final int VARCHAR_255 = 255;

    /**
     * One more than VARCHAR_255, declared just above.
     */
    public static final int VARCHAR_256 = 256;

    /**
     * With MIN_SEC_CODE_LEN (5), this bounds a range from 5 to 10. The six-character SEC_CODE_LEN
     * falls inside it.
     */
    public static final int MAX_SEC_CODE_LEN = 10;
    /**
     * Double MAX_SEC_CODE_LEN.
     */
    public static final int MAX_SEC_CODE_LONG_LEN = 20;

    // 最小证券代码长度（用于判断证券代码在那些部件中被输入）
    public static final int MIN_SEC_CODE_LEN = 5;
    // 盘口档数
    public static final int MARKET_LEVEL_TEN = 10;

    // 行情查询配置
    // 两次行情查询的间隔时间毫秒为单位
    public static final int QUERY_MIN_INTERVAL_TIME = 3000;
    // 允许查询时间
    public static final int MINHOUR = 0;
    /**
     * MINHOUR to MAXHOUR (0 to 23) and MINMINUTE to MAXMINUTE (0 to 59) cover a full 24-hour
     * clock. A window from 00:00 to 23:59 built from these bounds spans the whole day.
     */
    public static final int MAXHOUR = 23;
    public static final int MINMINUTE = 0;
    public static final int MAXMINUTE = 59;

    /**
     * Equal to MARKET_HEARTBEAT_INTERVAL, declared just below.
     */
    public static final int DEFAULT_HEART_BEAT_INTERVAL = 5000;
    // 服务器心跳检测时间
    public static final int MARKET_HEARTBEAT_INTERVAL = 5000;
    // 默认
    public static final String SERVER_TYPE_DEFAULT = "default";

    // 交易服务器
    public static final String SERVER_TYPE_TRADE = "trade";

    // 行情服务器
    public static final String SERVER_TYPE_MARKET = "market";

    // 数据服务器
    public static final String SERVER_TYPE_REF = "ref";

    // 查询服务器
    public static final String SERVER_TYPE_QUERY = "query";

    // 策略服务器
    public static final String SERVER_TYPE_STRATEGY = "strategy";

    // 做市服务
    public static final String SERVER_TYPE_MARKETMAKING = "marketmaking";

    /**
     * 分页参数
     */
    // 每页一百条数据
    public static final int PAGE_SIZE_ONE_HUNDRED =100;
    // 每页五百条数据
    public static final int PAGE_SIZE_FIVE_HUNDRED =500;
    // 默认每页数量
    public static final int PAGE_SIZE_DEFAULT = 150;
    // 默认历史查询每页数量
    public static final int HIS_PAGE_SIZE_DEFAULT = 150;
    public static final int HIS_PAGE_SIZE_ONE = 0;
    // 默认每页数量
    public static final String PAGE_SIZE_DEFAULT_STR = "100";
    // 默认每页二十条数据
    public static final String PAGE_SIZE_TWENTY = "20";
    // 默认历史查询每页数量
    public static final String HIS_QUERY_PAGE_SIZE = "page_size";

    //默认查询最近一周的数据
    public static final int DEFAULT_QUERY_DAY =7;
    //默认查询一天
    public static final int DEFAULT_QUERY_ONE_DAY =1;
    //默认查询两个多月的数据
    public static final int DEFAULT_QUERY_TWO_MONTH_DAY =60;


    //菜单权限
    public static final String QUERY_DIMENSION="query_dimension";
    /**
     * Query-dimension codes are the strings "1", "2", "3", "6" and "7". These digits also appear
     * as BUSINESS_SF_* and BUSINESS_SIDE_* values, so a code means something only together with
     * its key.
     */
    public static final String QD_EXT_ACCNT = "1";
    public static final String QD_PORTFOLIO = "2";
    public static final String QD_PRODUCT = "3";
    /**
     * Each of these keys starts with QUERY_DIMENSION followed by an underscore and a suffix.
     */
    public static final String QUERY_DIMENSION_CLEARRECORD="query_dimension_clearrecord";
    public static final String QUERY_DIMENSION_ASSETGRP="query_dimension_assetgrp";
    public static final String QD_ASSETGRP = "6";
    public static final String QD_ASSETGRPS = "7";
    // 操作记录查询条件
    public static final String OPRT_MODULEID = "moduleId";
    /**
     * Camel-case keys, unlike the snake-case and dotted keys elsewhere.
     */
    public static final String OPRT_BEGINTIME = "beginTime";
    public static final String OPRT_ENDTIME = "endTime";


    // webbrower 导航类型
    public static final String NAV_TYPE_DLG = "dialog";

    //web的路由页面
    public static final String WEB_BASE_CLIENT_URL_KEY = "web.domain";
    /**
     * The route paths start with /web/ and have no host part. Four of the six end in the fragment
     * "#/blank"; the quote and algo pages have none.
     */
    public static final String WEB_CLIENT_HTML = "/web/cms-web/client.html#/blank";
    public static final String WEB_QUOTE_HTML = "/web/quote/index.html";
    public static final String WEB_ALGO_HTML = "/web/algo-web/index.html";
    public static final String WEB_CREDIT_HTML = "/web/credit-web/index.html#/blank";
    public static final String XUN_CLIENT_HTML = "/web/xuncetech-web/client.html#/blank";
    public static final String REPORT_CLIENT_HTML = "/web/cms-report/client.html#/blank";

    // Job Trigger Key
    public static final String AUTO_EXPORT_JOB = "auto_export_job";
    /**
     * Each job key has a trigger key beside it. Their values differ only in the final "_job" or
     * "_trigger".
     */
    public static final String AUTO_EXPORT_TRIGGER = "auto_export_trigger";
    public static final String AUTO_EXPORT_FLOWS_JOB = "auto_export_flows_job";
    public static final String AUTO_EXPORT_FLOWS_TRIGGER = "auto_export_flows_trigger";
    /**
     * The requery pair follows the same job and trigger naming.
     */
    public static final String REQUERY_DATA_JOB = "requery_data_job";
    public static final String REQUERY_DATA_TRIGGER = "requery_data_trigger";

    // web服务端session定时更新
    public static final String WEB_HEART_JOB = "web_heart_job";
    /**
     * Same pairing as above, for the web session heartbeat.
     */
    public static final String WEB_HEART_TRIGGER = "web_heart_trigger";

    // 重新订阅行情
    public static final String RE_SUB_MARKET_JOB = "re_sub_market_job";
    /**
     * Trigger half of the resubscribe pair.
     */
    public static final String RE_SUB_MARKET_TRIGGER = "re_sub_market_trigger";

    //深度监管
    public static final String REGIST_DEEPSUPERVISE_JOB = "regist_deepsupervise_job";
    /**
     * STOP_MONITOR_JOB sits between the deep-supervise job and trigger. Its own trigger,
     * STOR_MONITOR_TRIGGER, has a value that starts with "stor".
     */
    public static final String STOP_MONITOR_JOB = "stop_monitor_job";
    public static final String REGIST_DEEPSUPERVISE_TRIGGER = "regist_deepsupervise_trigger";
    public static final String STOR_MONITOR_TRIGGER = "stor_monitor_trigger";

    //重载参数数据
    public static final String RELOAD_REFDATA_JOB = "reload_refdata_job";
    /**
     * Trigger half of the reload pair.
     */
    public static final String RELOAD_REFDATA_TRIGGER = "reload_refdata_trigger";

    //行情持仓信息
    public static final String POS_MD_QUERY_JOB = "pos_md_query_job";
    /**
     * Trigger half of the position query pair.
     */
    public static final String POS_MD_QUERY_TRIGGER = "pos_md_query_trigger";

    //合约持仓查询
    public static final String INS_MD_QUERY_JOB="ins_md_query_job";
    /**
     * Declared without spaces around "=", but it pairs the same way as the other job and trigger
     * keys.
     */
    public static final String INS_MD_QUERY_TRIGGER="ins_md_query_trigger";

    // 辅助交易平台-管理心跳
    public static final String MANAGE_HEART_JOB = "manage_heart_job";
    /**
     * Trigger half of the management heartbeat pair.
     */
    public static final String MANAGE_HEART_TRIGGER = "manage_heart_trigger";

    // 回报执行行情
    public static final String ORD_MD_QUERY_JOB="ord_md_query_job";
    /**
     * Trigger half of the order query pair.
     */
    public static final String ORD_MD_QUERY_TRIGGER="ord_md_query_trigger";

    // 算法策略查询
    public static final String MARING_ALGO_QUERY_JOB = "margin_algo_query_job";
    /**
     * The value spells "margin", while the constant names read MARING. A text search by name and a
     * search by value give different words.
     */
    public static final String MARING_ALGO_QUERY_TRIGGER = "margin_algo_query_trigger";

    // 账户库存（估算、修正）信息查询
    public static final String ACCNT_ASSET_JOB = "accnt_asset_job";
    /**
     * Trigger half of the account asset pair.
     */
    public static final String ACCNT_ASSET_TRIGGER = "accnt_asset_trigger";

    // 资金用CCS心跳
    public static final String CCSMD_HEART_JOB = "ccsmd_heart_job";
    /**
     * Trigger half of the funds heartbeat pair.
     */
    public static final String CCSMD_HEART_TRIGGER = "ccsmd_heart_trigger";

    // 期货用CTP心跳
    public static final String CTPMD_HEART_JOB = "ctpmd_heart_job";
    /**
     * Trigger half of the futures heartbeat pair.
     */
    public static final String CTPMD_HEART_TRIGGER = "ctpmd_heart_trigger";

    /**
     * A job and trigger pair with no heading comment. It follows the same "_job" and "_trigger"
     * pattern.
     */
    public static final String CREDIT_LOGIN_JOB = "credit_login_job";
    public static final String CREDIT_LOGIN_TRIGGER = "credit_login_trigger";

    // 数据服务器刷新数据
    public static final String REF_DATA_REFRESH_JOB = "ref_data_refresh_job";
    /**
     * Trigger half of the data-server refresh pair.
     */
    public static final String REF_DATA_REFRESH_TRIGGER = "ref_data_refresh_trigger";

    // 算法信息同步
    public static final String ALGO_REFRESH_JOB = "algo_refresh_job";
    /**
     * Trigger half of the algo sync pair.
     */
    public static final String ALGO_REFRESH_TRIGGER = "algo_refresh_trigger";

    // APAMA 算法信息同步
    public static final String APAMA_ALGO_REFRESH_JOB = "apama_algo_refresh_job";
    /**
     * Trigger half of the APAMA algo sync pair.
     */
    public static final String APAMA_ALGO_REFRESH_TRIGGER = "apama_algo_refresh_trigger";

    /**
     * Another job and trigger pair with no heading comment.
     */
    public static final String QUERY_REFRESH_JOB = "query_refresh_job";
    public static final String QUERY_REFRESH_TRIGGER = "query_refresh_trigger";

    /**
     * Job and trigger pair whose values start with "dbf_export".
     */
    public static final String DBF_EXPORT_JOB = "dbf_export_job";
    public static final String DBF_EXPORT_TRIGGER = "dbf_export_trigger";

    /**
     * A camel-case key with no separator.
     */
    public static final String IS_FULL_SCREEN = "isFullScreen";

    //客戶端模式 (普通版 or 工作站版 or 工作站模拟普通版)
    public static final int CLIENT_TYPE_PB = 0;
    /**
     * The three client-mode codes are consecutive ints 0, 1 and 2, in the order the comment above
     * lists the modes.
     */
    public static final int CLIENT_TYPE_PRO = 1;
    /**
     * Highest of the three mode codes.
     */
    public static final int CLIENT_TYPE_PRO_PB = 2;

    /**
     * The credit and token keys start with "credit.". The others use a bare prefix followed by
     * ".url".
     */
    public static final String CREDIT_BASE_URL = "credit.url";
    public static final String CREDIT_TOKEN_URL = "credit.tk.url";
    public static final String XUNCE_BASE_URL = "xunce.url";
    public static final String STC_BASE_URL = "stc.url";
    public static final String MARGIN_URL = "margin.url";
    // 异步事务线程池大小
    public static final int TRANS_POOL_SIZE = 9;
    // 每批发送事务数
    public static final int TRANSACTION_SIZE = 32;

    /**
     * The OTC ids end in ".approve", ".confirm" and ".place" under "instructions.part.otc".
     */
    public static final String NEW_INSTRUCTION_OTC_APPROVE_PART = "cms.tmx.instructions.part.otc.approve";
    public static final String NEW_INSTRUCTION_OTC_CONFIRM_PART ="cms.tmx.instructions.part.otc.confirm";
    public static final String NEW_INSTRUCTION_OTC_PLACE_PART = "cms.tmx.instructions.part.otc.place";


    /**
     * The NEEQ ids sit under "neeq.part.cp.neeq".
     */
    public static final String NEW_INSTRUCTION_NEEQ_APPROVE_PART ="cms.tmx.neeq.part.cp.neeq.approve";
    /**
     * The value ends in "execution", even though the constant name says confirm.
     */
    public static final String NEW_INSTRUCTION_NEEQ_CONFIRM_PART ="cms.tmx.neeq.part.cp.neeq.execution";


    /**
     * The fix pair ends in ".approve" and ".execute".
     */
    public static final String NEW_INSTRUCTION_FIX_APPROVE_PART ="cms.tmx.instructions.part.fix.approve";
    public static final String NEW_INSTRUCTION_FIX_EXECUTE_PART = "cms.tmx.instructions.part.fix.execute";

    /**
     * The margin ids end in ".xt" and sit under "margin.trade".
     */
    public static final String NEW_INSTRUCTION_MARGIN_APPROVE_PART ="cms.tmx.margin.trade.approve.xt";
    public static final String NEW_INSTRUCTION_MARGIN_EXECUTE_PART = "cms.tmx.margin.trade.execute.xt";

    /**
     * NEW_INSTRUCTION_HK_EXECUTE_PART and NEW_INSTRUCTION_HK_INSTRUCTION_PART hold the same
     * string, so they compare equal.
     */
    public static final String NEW_INSTRUCTION_HK_EXECUTE_PART="cms.tmx.stock.cp.hk.execution";
    public static final String NEW_INSTRUCTION_HK_INSTRUCTION_PART="cms.tmx.stock.cp.hk.execution";



    //业务角色标识
    public static final String BUSINESS_SOURCE_FLAG="business_source_flag";
    /**
     * Source-flag codes "1", "2" and "3" go with the BUSINESS_SOURCE_FLAG key.
     */
    public static final String BUSINESS_SF_ZS="1";
    public static final String BUSINESS_SF_ZX="2";
    public static final String BUSINESS_SF_JT="3";

    /**
     * The BUSINESS_SIDE codes reuse the digits "1" to "3", so "1" is read differently under this
     * key than under BUSINESS_SOURCE_FLAG.
     */
    public static final String BUSINESS_SIDE="business_side";
    public static final String BUSINESS_SIDE_BUY="1";
    public static final String BUSINESS_SIDE_SALE="2";
    public static final String BUSINESS_SIDE_IGNORE="3";


    /**
     * The hkwolun execution and approve ids mirror the regular ones, with "hkwolun" in place of
     * "regular".
     */
    public static final String HKWOLUN_INSTRUCTION_EXCUTION_PART = "cms.tmx.instructions.part.hkwolun.execution";

    public static final String HKWOLUN_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.hkwolun.approve";
    /**
     * Ends in "instruction.query". The regular counterpart ends in "instruct.query".
     */
    public static final String HKWOLUN_TRADE_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.hkwolun.instruction.query";
    public static final String HKWOLUN_TRADE_UNFINISHED_QUERY_PART = "cms.tmx.instructions.part.hkwolun.unfinished.query";
    public static final String HKWOLUN_TRADE_ALGO_QUERY_PART = "cms.tmx.instructions.part.hkwolun.algo.query";



    /**
     * The three lighting keys share the "lighting." prefix.
     */
    public static final String LIGHTING_ACCNTID="lighting.accntid";
    public static final String LIGHTING_SEC_ACCNTID="lighting.secaccntid";
    public static final String LIGHTING_BASE_URL="lighting.url";


    /**
     * The portfolio hkwolun ids put "portfolio" before "hkwolun".
     * PORTFOLIO_INSTRUCTION_HKWOLUN_APPROVE_MAIL_PART follows the same order.
     */
    public static final String HK_PORTF_INSTRUCTION_EXCUTION_PART = "cms.tmx.instructions.part.portfolio.hkwolun.execution";
    public static final String HK_PORTF_INSTRUCTION_APPROVE_PART = "cms.tmx.instructions.part.portfolio.hkwolun.approve";
    public static final String HK_PORTF_TRADE_INSTRUCTION_QUERY_PART = "cms.tmx.instructions.part.portfolio.hkwolun.instruction.query";
    public static final String HK_PORTF_TRADE_UNFINISHED_QUERY_PART = "cms.tmx.instructions.part.portfolio.hkwolun.unfinished.query";
    public static final String HK_PORTF_TRADE_ALGO_QUERY_PART = "cms.tmx.instructions.part.portfolio.hkwolun.algo.query";

    /**
     * Shares the "stock.cp.hk" path with the two HK ids above and ends in "order".
     */
    public static final String CMS_TMX_STOCK_CP_HK_ORDER ="cms.tmx.stock.cp.hk.order";

}
