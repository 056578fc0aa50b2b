/*
 * Turns one MEvent into a single comma-separated text line, with the column layout picked by the
 * event's "topic" string. The only method, packLine, reads each field through the event's typed
 * getters. It prints numbers with fixed decimal places or truncates them to whole counts, and
 * strips commas from message fields so they cannot add columns. Push events put the topic in the
 * first column, query results start with a return code and message, and response events start with
 * an error code and message. The class has no fields, so nothing is kept between calls.
 */
package cms.tmx.file.order.pares;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.utils.StringUtils;

/**
 * Formats events as comma-separated report lines, one layout per topic.
 */
public class Report {


    /**
     * Returns the formatted line for the event's topic with no line terminator, so the caller must
     * separate lines itself. Each layout's column order is fixed by its format string, so adding,
     * removing or reordering an argument shifts every later column for whoever reads the output.
     * Format specifiers and arguments must change together, because a %d given a double, or a %f
     * given a String, throws IllegalFormatConversionException at run time.
     */
    public static String packLine(MEvent mEvent){
        // Starts empty, so the cases that append with += produce exactly the same text as the
        // cases that assign with =.
        String line = "";
        // The topic must be non-null, because a switch on a null String throws
        // NullPointerException before any case is tried. Matching is exact and case-sensitive.
        switch (mEvent.getStr("topic")){
            case "entrust_done":
                // Emits 35 columns, beginning with the topic. Volume, price and amount use three
                // decimals, so a done_price of 10.5 prints "10.500". fund_avl and the two transfer
                // amounts use %f, which gives six decimals, so 2000 prints "2000.000000". The four
                // security volumes are cast from double to int, dropping the fraction toward zero,
                // so 99.9 prints "99". err_msg has its commas removed and must not be null, or
                // replaceAll fails. amount keeps two decimals.
                line = String.format("%s,%s,%s,%s,%s,%s,%.3f,%s,%.3f,%.3f,%d,%s,%s,%s,%s,%s,%f,%f,%f,%d,%d,%d,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%.2f,%s",mEvent.getStr("topic"),
                        mEvent.getStr("cust_no"), mEvent.getStr("contract_no"), mEvent.getStr("bs"),
                        mEvent.getStr("market_code"), mEvent.getStr("done_no"),
                        mEvent.getDouble("done_vol"), mEvent.getStr("done_time"),mEvent.getDouble("done_price"),
                        mEvent.getDouble("done_amt"), mEvent.getInt("done_status"),
                        mEvent.getStr("currency_type"), mEvent.getStr("fund_acc_no"), mEvent.getStr("holder_acc_no"),
                        mEvent.getStr("sec_code"), mEvent.getStr("sec_type"), mEvent.getDouble("fund_avl"),
                        mEvent.getDouble("transfer_in_amt"), mEvent.getDouble("transfer_out_amt"), (int)mEvent.getDouble("sec_avl"),
                        (int)mEvent.getDouble("sec_vol"), (int)mEvent.getDouble("transfer_in_vol"), (int)mEvent.getDouble("transfer_out_vol"),
                        mEvent.getStr("entrust_status"), mEvent.getStr("org_contract_no"), mEvent.getStr("org_entrust_status"),
                        mEvent.getStr("rpt_contract_no"), mEvent.getStr("exchange_err_code"),
                        mEvent.getStr("err_msg").replaceAll(",",""), mEvent.getStr("batch_id"), mEvent.getStr("client_seq"),
                        mEvent.getStr("cl_list_id"), mEvent.getStr("market_indicator"), mEvent.getDouble("amount"), mEvent.getStr("portfolio_id"));
                break;
            case "entrust_confirm":
                // entrust_vol arrives as a string and goes through StringUtils.parseInt, and
                // whatever that returns is printed with %s. price is printed exactly as getStr
                // returns it, with no rounding. amount is the only value formatted as a number, at
                // two decimals.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%.2f,%s,%s",
                        mEvent.getStr("topic"), mEvent.getStr("cust_no"), mEvent.getStr("contract_no"), mEvent.getStr("bs"),
                        mEvent.getStr("market_code"), StringUtils.parseInt(mEvent.getStr("entrust_vol")), mEvent.getStr("price"),
                        mEvent.getStr("holder_acc_no"), mEvent.getStr("sec_code"), mEvent.getStr("rpt_contract_no"),
                        mEvent.getStr("org_contract_no"), mEvent.getStr("client_seq"), mEvent.getStr("batch_id"),mEvent.getStr("cl_list_id"),
                        mEvent.getStr("market_indicator"),mEvent.getStr("list_leg_id"), mEvent.getDouble("amount"), mEvent.getStr("portfolio_id"),
                        mEvent.getStr("confirm_time"));
                break;
            case "account_query":
                // Each query layout except instruction_query begins with return_code and the
                // comma-stripped return_message, so the status always fills the same two leading
                // columns. Here the six money fields use three decimals, so a balance of 1234.5
                // prints "1234.500".
                line = String.format("%s,%s,%s,%s,%.3f,%.3f,%s,%.3f,%.3f,%.3f,%s,%s",
                        mEvent.getStr("return_code"), mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("currency_type"), mEvent.getDouble("fund_day_start"),
                        mEvent.getDouble("balance"), mEvent.getStr("fund_acct"), mEvent.getDouble("frozen_balance"),
                        mEvent.getDouble("transfer_in_amt"), mEvent.getDouble("transfer_out_amt"), mEvent.getStr("portfolio_id"),
                        mEvent.getStr("portfolio_name"));
                break;
            case "position_query":
                // Six volumes are read with getLong and five more by casting getDouble to long,
                // which truncates, so a sell_frozen_vol of 150.7 prints "150". Both kinds print as
                // plain integers through %d, while cost_price and profit keep three decimals.
                line  = String.format("%s,%s,%s,%s,%d,%d,%d,%d,%d,%d,%s,%s,%s,%s,%s,%d,%d,%d,%d,%d,%.3f,%.3f,%s,%s",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("query_index"),
                        mEvent.getLong("total_vol"), mEvent.getLong("sec_day_start"),
                        mEvent.getLong("sec_avl"), mEvent.getLong("sec_trans_avl"),
                        mEvent.getLong("cur_sell_vol"), mEvent.getLong("cur_buy_vol"),
                        mEvent.getStr("holder_acc_no"), mEvent.getStr("market_code"),
                        mEvent.getStr("sec_code"), mEvent.getStr("sec_name"), mEvent.getStr("sec_type"),
                        (long)mEvent.getDouble("sell_frozen_vol"), (long)mEvent.getDouble("manual_frozen_vol"),
                        (long)mEvent.getDouble("manual_unfrozen_vol"), (long)mEvent.getDouble("transfer_in_vol"),
                        (long)mEvent.getDouble("transfer_out_vol"), mEvent.getDouble("cost_price"),
                        mEvent.getDouble("profit"), mEvent.getStr("portfolio_id"), mEvent.getStr("portfolio_name"));
                break;
            case "margin_position_query":
                // cur_sell_vol, total_vol, sec_avl and cur_buy_vol are truncated to long, and
                // cost_price and avg_price keep three decimals. market_value is printed as its
                // string, with no rounding.
                line  = String.format("%s,%s,%s,%s,%s,%d,%.3f,%.3f,%s,%s,%s,%d,%d,%d",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("holder_acc_no"), mEvent.getStr("market_code"),
                        (long)mEvent.getDouble("cur_sell_vol"), mEvent.getDouble("cost_price"), mEvent.getDouble("avg_price"),
                        mEvent.getStr("market_value"), mEvent.getStr("sec_code"),mEvent.getStr("sec_name"),
                        (long)mEvent.getDouble("total_vol"), (long)mEvent.getDouble("sec_avl"),
                        (long)mEvent.getDouble("cur_buy_vol"));
                break;
            case "margin_account_query":
                // This layout has no customer-number column. The account is identified by
                // fund_acct, followed by seven amounts at three decimals each, so 0.1 prints
                // "0.100".
                line = String.format("%s,%s,%s,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("fund_acct"), mEvent.getDouble("current_balance"), mEvent.getDouble("balance"),
                        mEvent.getDouble("enable_bail_balance"), mEvent.getDouble("FCREDIT_AVL"),
                        mEvent.getDouble("DCREDIT_AVL"), mEvent.getDouble("FTOTAL_DEBTS"), mEvent.getDouble("DTOTAL_DEBTS"));
                break;
            case "contract_query":
                // count and deal_count are truncated from double to long, while REPAY_QTY and
                // UN_REPAY_QTY come from getInt, and all four print as integers. Money and rate
                // fields keep three decimals, so a RATE of 0.086 prints "0.086". The date fields
                // are copied as strings.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%d,%d,%.3f,%.3f,%.3f,%s,%.3f,%.3f,%.3f,%.3f,%d,%d,%.3f,%.3f,%.3f,%.3f,%s,%s",
                        mEvent.getStr("return_code"), mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("market_code"), mEvent.getStr("SNO"),
                        mEvent.getStr("sec_code"), mEvent.getStr("sec_name"), mEvent.getStr("CREDIT_DIRECT"),
                        mEvent.getStr("LIFE_STATUS"), (long)mEvent.getDouble("count"), (long)mEvent.getDouble("deal_count"),
                        mEvent.getDouble("entrust_balance"), mEvent.getDouble("done_amt"), mEvent.getDouble("trade_fee"),
                        mEvent.getStr("DEBT_END_DATE"), mEvent.getDouble("RATE"), mEvent.getDouble("BAIL_RATIO"),
                        mEvent.getDouble("REPAY_AMOUNT"), mEvent.getDouble("UN_REPAY_AMOUNT"), mEvent.getInt("REPAY_QTY"),
                        mEvent.getInt("UN_REPAY_QTY"), mEvent.getDouble("FEE_REPAY"), mEvent.getDouble("OVERDUE_FEE"),
                        mEvent.getDouble("PUNI_FEE_REPAY"), mEvent.getDouble("UN_PUNI_FEE_REPAY"), mEvent.getStr("CLOSE_DATE"),
                        mEvent.getStr("holder_acc_no"));
                break;
            case "order_query":
                // count and done_vol are truncated to long and withdraw_vol comes from getInt.
                // entrust_price and done_price use three decimals. Identifiers and status fields
                // are copied as strings, ending with the portfolio id and name.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%.3f,%s,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%d,%.3f,%d,%s,%s,%s,%s,%s",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("batch_sno"), mEvent.getStr("query_index"),
                        mEvent.getStr("contract_no"), mEvent.getStr("currency_type"), mEvent.getDouble("entrust_price"),
                        mEvent.getStr("bs"), (long)mEvent.getDouble("count"), mEvent.getStr("holder_acc_no"),
                        mEvent.getStr("market_code"), mEvent.getStr("sec_code"), mEvent.getStr("sec_name"), mEvent.getStr("order_time"),
                        mEvent.getStr("entrust_status"), mEvent.getStr("withdraw_flag"), mEvent.getStr("entrust_date"),
                        mEvent.getStr("org_contract_no"), (long)mEvent.getDouble("done_vol"), mEvent.getDouble("done_price"),
                        mEvent.getInt("withdraw_vol"), mEvent.getStr("rpt_contract_no"), mEvent.getStr("basket_no"),
                        mEvent.getStr("client_seq"), mEvent.getStr("portfolio_id"), mEvent.getStr("portfolio_name"));
                break;
            case "margin_order_query":
                // Many of order_query's fields appear here in a different order. contract_no and
                // entrust_price follow cust_no directly, and batch_sno, query_index and
                // currency_type move near the end. A reader that parses by column position
                // therefore needs a separate mapping for each of the two layouts.
                line = String.format("%s,%s,%s,%s,%.3f,%s,%s,%d,%s,%s,%s,%s,%s,%s,%s,%d,%.3f,%d,%s,%s,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("contract_no"), mEvent.getDouble("entrust_price"),
                        mEvent.getStr("bs"), mEvent.getStr("market_indicator"), (long)mEvent.getDouble("count"),
                        mEvent.getStr("holder_acc_no"), mEvent.getStr("market_code"), mEvent.getStr("sec_code"),
                        mEvent.getStr("sec_name"), mEvent.getStr("order_time"), mEvent.getStr("entrust_status"),
                        mEvent.getStr("entrust_date"), (long)mEvent.getDouble("done_vol"), mEvent.getDouble("done_price"),
                        mEvent.getInt("withdraw_vol"), mEvent.getStr("rpt_contract_no"), mEvent.getStr("basket_no"),
                        mEvent.getStr("client_seq"), mEvent.getStr("batch_sno"),mEvent.getStr("query_index"),
                        mEvent.getStr("currency_type"),mEvent.getStr("org_contract_no"), mEvent.getStr("batch_id"));
                break;
            case "deal_query":
                // deal_count is truncated to long, and done_amt, done_price and trade_fee use
                // three decimals, so a trade_fee of 5 prints "5.000". done_status is read as a
                // string here, unlike entrust_done, which formats it with %d.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%.3f,%.3f,%s,%d,%s,%s,%s,%s,%s,%s,%.3f,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("query_index"), mEvent.getStr("contract_no"),
                        mEvent.getStr("currency_type"), mEvent.getStr("bs"), mEvent.getStr("done_no"), mEvent.getStr("client_seq"),
                        mEvent.getDouble("done_amt"), mEvent.getDouble("done_price"), mEvent.getStr("done_time"), (long)mEvent.getDouble("deal_count"),
                        mEvent.getStr("market_code"), mEvent.getStr("sec_code"), mEvent.getStr("sec_name"),
                        mEvent.getStr("org_contract_no"), mEvent.getStr("withdraw_flag"), mEvent.getStr("done_status"),
                        mEvent.getDouble("trade_fee"), mEvent.getStr("rpt_contract_no"), mEvent.getStr("basket_no"),
                        mEvent.getStr("error_no"), mEvent.getStr("error_info"), mEvent.getStr("portfolio_id"),
                        mEvent.getStr("portfolio_name"));
                break;
            case "margin_deal_query":
                // Compared with deal_query, market_indicator is added after bs, and query_index
                // and currency_type move to the last two columns. The org_contract_no, error and
                // portfolio columns are not included.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%.3f,%.3f,%s,%d,%s,%s,%s,%s,%s,%.3f,%s,%s,%s,%s,%s",
                        mEvent.getStr("return_code"),mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getStr("contract_no"), mEvent.getStr("bs"),
                        mEvent.getStr("market_indicator"), mEvent.getStr("done_no"), mEvent.getDouble("done_amt"),
                        mEvent.getDouble("done_price"), mEvent.getStr("done_time"), (long)mEvent.getDouble("deal_count"),
                        mEvent.getStr("market_code"), mEvent.getStr("sec_code"), mEvent.getStr("sec_name"),
                        mEvent.getStr("withdraw_flag"),mEvent.getStr("done_status"), mEvent.getDouble("trade_fee"),
                        mEvent.getStr("rpt_contract_no"),mEvent.getStr("basket_no"), mEvent.getStr("client_seq"),
                        mEvent.getStr("query_index"),mEvent.getStr("currency_type"));
                break;
            case "underlying_security_query":
                // The two control flags are copied as strings and the two margin rates keep three
                // decimals, so 0.5 prints "0.500".
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%.3f,%.3f",
                        mEvent.getStr("return_code"), mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("market_code"), mEvent.getStr("sec_code"),
                        mEvent.getStr("sec_name"), mEvent.getStr("CREDIT_SEC_CTRL"),
                        mEvent.getStr("CREDIT_FUND_CTRL"), mEvent.getDouble("MARGIN_RATE_SEC"),
                        mEvent.getDouble("MARGIN_RATE_FUND"));
                break;
            case "pledge_security_query":
                // Carries the status, the security's market, code and name, and PLEDGE_RATE at
                // three decimals.
                line = String.format("%s,%s,%s,%s,%s,%.3f",
                        mEvent.getStr("return_code"), mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("market_code"), mEvent.getStr("sec_code"),
                        mEvent.getStr("sec_name"), mEvent.getDouble("PLEDGE_RATE"));
                break;
            case "entrust_reject":
                // entrust_reject and cancel_reject read the same ten keys in the same order, so
                // their lines differ only in the topic column. err_msg is comma-stripped and must
                // not be null.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("topic"), mEvent.getStr("cust_no"), mEvent.getStr("entrust_no"),
                        mEvent.getStr("exchange_err_code"), mEvent.getStr("err_msg").replaceAll(",",""),
                        mEvent.getStr("client_seq"), mEvent.getStr("batch_id"), mEvent.getStr("cl_list_id"),
                        mEvent.getStr("market_indicator"), mEvent.getStr("portfolio_id"));
                break;
            case "cancel_reject":
                // Same ten columns as entrust_reject, so both layouts can be parsed the same way.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("topic"), mEvent.getStr("cust_no"), mEvent.getStr("entrust_no"),
                        mEvent.getStr("exchange_err_code"), mEvent.getStr("err_msg").replaceAll(",",""),
                        mEvent.getStr("client_seq"), mEvent.getStr("batch_id"), mEvent.getStr("cl_list_id"),
                        mEvent.getStr("market_indicator"), mEvent.getStr("portfolio_id"));
                break;
            case "entrust_cancel":
                // entrust_status is read with getInt and printed with %d, and cancel_vol keeps one
                // decimal, so 300 prints "300.0".
                line = String.format("%s,%s,%s,%s,%s,%d,%s,%s,%.1f,%s",
                        mEvent.getStr("topic"), mEvent.getStr("cust_no"), mEvent.getStr("entrust_no"),
                        mEvent.getStr("client_seq"), mEvent.getStr("batch_id"), mEvent.getInt("entrust_status"),
                        mEvent.getStr("cl_list_id"), mEvent.getStr("market_indicator"), mEvent.getDouble("cancel_vol"),
                        mEvent.getStr("portfolio_id"));
                break;
            case "transfer_query":
                // The user id column is read under the key held in MxDict.USER_ID, not a literal
                // key. transfer_qty is cast to int, which drops any fraction, so 100.9 prints
                // "100". transfer_amt and transfer_price use three decimals.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%.3f,%s,%s,%s,%d,%.3f,%s,%s,%s,%s",
                        mEvent.getStr("return_code"), mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("transfer_type"), mEvent.getStr("cust_no"), mEvent.getStr("holder_acc_no"),
                        mEvent.getStr("source"), mEvent.getStr("target"), mEvent.getDouble("transfer_amt"),
                        mEvent.getStr("currency_type"), mEvent.getStr("sec_code"), mEvent.getStr("sec_name"),
                        (int)mEvent.getDouble("transfer_qty"), mEvent.getDouble("transfer_price"), mEvent.getStr("oper_date"),
                        mEvent.getStr("oper_time"), mEvent.getStr(MxDict.USER_ID), mEvent.getStr("party_Id"));
                break;
            case "rate_query":
                // Both interest rates keep four decimals, so 0.05 prints "0.0500".
                line = String.format("%s,%s,%s,%.4f,%.4f",
                        mEvent.getStr("return_code"), mEvent.getStr("return_message").replaceAll(",",""),
                        mEvent.getStr("cust_no"), mEvent.getDouble("CASH_INTRRATE"), mEvent.getDouble("STK_INTRRATE"));
                break;
            case "fund_change":
                // fund_avl uses %f and shows six decimals, while the two transfer amounts show
                // two, so 1000 and 12.3 print "1000.000000" and "12.30".
                line = String.format("%s,%s,%s,%s,%s,%s,%f,%.2f,%.2f",
                        mEvent.getStr("topic"), mEvent.getStr("cust_no"),
                        mEvent.getStr("market_code"), mEvent.getStr("currency_type"),
                        mEvent.getStr("fund_acc_no"), mEvent.getStr("holder_acc_no"), mEvent.getDouble("fund_avl"),
                        mEvent.getDouble("transfer_in_amt"), mEvent.getDouble("transfer_out_amt"));
                break;
            case "fund_sec_change":
                // Every value, the money and volume fields included, is read with getStr. Numbers
                // therefore appear exactly as the event holds them as text, with none of the
                // rounding or truncation used in fund_change and entrust_done.
                line = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("topic"), mEvent.getStr("cust_no"), mEvent.getStr("market_code"),
                        mEvent.getStr("sec_code"), mEvent.getStr("sec_type"), mEvent.getStr("currency_type"),
                        mEvent.getStr("fund_acc_no"), mEvent.getStr("holder_acc_no"), mEvent.getStr("fund_avl"),
                        mEvent.getStr("transfer_in_amt"), mEvent.getStr("transfer_out_amt"), mEvent.getStr("sec_avl"),
                        mEvent.getStr("sec_vol"), mEvent.getStr("transfer_in_vol"), mEvent.getStr("transfer_out_vol"));
                break;
            case "response_margin_transfer_cancel":
                // Each response layout begins with error_code and the comma-stripped text under
                // the key erroe_msg, which must not be null. Appending with += to the empty line
                // gives the same result as assigning.
                line += String.format("%s,%s,%s,%s", mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("trans_seq"), mEvent.getStr("client_seq"));
                break;
            case "response_margin_transfer":
                // Compared with the cancel response, invest_id is added between trans_seq and
                // client_seq.
                line += String.format("%s,%s,%s,%s,%s", mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("trans_seq"), mEvent.getStr("invest_id"), mEvent.getStr("client_seq"));
                break;
            case "response_new_single_advice":
                // The instruction is identified by INSTRUCTION_ID, followed by invest_id,
                // client_seq and portfolio_id.
                line += String.format("%s,%s,%s,%s,%s,%s", mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("INSTRUCTION_ID"), mEvent.getStr("invest_id"), mEvent.getStr("client_seq"), mEvent.getStr("portfolio_id"));
                break;
            case "response_instruction_revoke":
                // a '|'-joined client_seq is reported by its last segment
                String cliendSeq = mEvent.getStr("client_seq");
                // The null check comes first, so contains is never called on null. A null
                // client_seq then prints as the text "null" through %s.
                if(cliendSeq != null && cliendSeq.contains("|")){
                    // split takes a regular expression, so the pipe is escaped. An unescaped "|"
                    // would match the empty string and split between every character.
                    String[] listIds = cliendSeq.split("\\|");
                    // Takes the last element, so "A|B|C" gives "C". Because split drops trailing
                    // empty strings, "A|B|" gives "B".
                    cliendSeq = listIds[listIds.length - 1];
                }
                // Only the reduced local value goes into the fifth column. The event's own
                // client_seq is not changed.
                line += String.format("%s,%s,%s,%s,%s",
                        mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("INSTRUCTION_ID"), mEvent.getStr("invest_id"), cliendSeq);
                break;
            case "response_new_basket_advice":
                // a '|'-joined cl_list_id is reported by its last segment
                String listId = mEvent.getStr("cl_list_id");
                // Applies the same null guard and last-segment rule to cl_list_id, so "L1|L2" is
                // reported as "L2".
                if (listId != null && listId.contains("|")){
                    String[] listIds = listId.split("\\|");
                    listId = listIds[listIds.length-1];
                }
                // The reduced list id fills the fifth of six columns, just before portfolio_id.
                line += String.format("%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("INSTRUCTION_ID"), mEvent.getStr("invest_id"), listId, mEvent.getStr("portfolio_id"));
                break;
            case "response_entrust_confirm":
                // The order is identified by order_id, and market_code is added before client_seq
                // and portfolio_id.
                line += String.format("%s,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("order_id"), mEvent.getStr("invest_id"), mEvent.getStr("market_code"),
                        mEvent.getStr("client_seq"), mEvent.getStr("portfolio_id"));
                break;
            case "response_batch_entrust_confirm":
                // Reports the list, leg, security and both client-side ids. Here cl_list_id is
                // passed whole, not cut to its last '|' segment as in response_new_basket_advice.
                line += String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("list_id"), mEvent.getStr("list_leg_id"), mEvent.getStr("invest_id"),
                        mEvent.getStr("sec_code"), mEvent.getStr("cl_list_id"), mEvent.getStr("cl_order_id"),
                        mEvent.getStr("portfolio_id"));
                break;
            case "response_entrust_cancel_confirm":
                // Same shape as response_entrust_confirm without the market_code and portfolio_id
                // columns.
                line += String.format("%s,%s,%s,%s,%s",  mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("order_id"), mEvent.getStr("invest_id"), mEvent.getStr("client_seq"));
                break;
            case "response_batch_entrust__cancel_confirm":
                // Keyed by batch_sno and batch_leg_sno rather than list_id and list_leg_id. The
                // case label must equal the incoming topic string exactly as written.
                line += String.format("%s,%s,%s,%s,%s,%s", mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("batch_sno"), mEvent.getStr("batch_leg_sno"), mEvent.getStr("cl_list_id"),
                        mEvent.getStr("cl_order_id"));
                break;
            case "instruction_query":
                // The first two columns come from getCode and getDesc on the event, not from
                // return_code fields. getCode is printed with %d, so it must return an integral
                // type. INSTRUCTION_COUNT comes from getLong and INSTRUCTION_PRICE stays a string.
                // Progress, cumulative amount and average price use three decimals.
                // INSTRUCTION_REMARK is comma-stripped and must not be null.
                line += String.format("%d,%s,%s,%s,%s,%s,%d,%s,%s,%.3f,%.3f,%.3f,%s,%s,%s,%s",
                        mEvent.getCode(), mEvent.getDesc(),
                        mEvent.getStr("INSTRUCTION_ID"), mEvent.getStr("INSTRUCTION_BELONG_TO"),
                        mEvent.getStr("INSTRUCTION_TYPE"),
                        mEvent.getStr("INSTRUCTION_TARGET_NAME"), mEvent.getLong("INSTRUCTION_COUNT"),
                        mEvent.getStr("INSTRUCTION_PRICE"), mEvent.getStr("INSTRUCTION_SIDE"),
                        mEvent.getDouble("INSTRUCTION_PROGRESS"), mEvent.getDouble("INSTRUCTION_CUM_AMOUNT"),
                        mEvent.getDouble("INSTRUCTION_AVG_PRICE"), mEvent.getStr("INSTRUCTION_STATUS"),
                        mEvent.getStr("INSTRUCTION_BEGIN"), mEvent.getStr("INSTRUCTION_END"),
                        mEvent.getStr("INSTRUCTION_REMARK").replaceAll(",","")
                        );
                break;
            case "instruction_flow":
                // Copies five values exactly as getStr returns them, with no leading status
                // columns. This is the only layout whose first column is INSTRUCTION_ID.
                line += String.format("%s,%s,%s,%s,%s",
                        mEvent.getStr("INSTRUCTION_ID"),
                        mEvent.getStr("cl_instruction_id"),
                        mEvent.getStr("INSTRUCTION_STATUS_CODE"),
                        mEvent.getStr("INSTRUCTION_STATUS"),
                        mEvent.getStr("INSTRUCTION_REMARK")
                );
                break;
            case "margin_transfer_resp":
                // A push layout that starts with the topic, unlike the response_* layouts. rejCode
                // and count come from getInt, and rejMsg is comma-stripped and must not be null.
                // amount and price keep three decimals.
                line = String.format("%s,%s,%s,%d,%s,%.3f,%s,%s,%.3f,%d,%s,%s,%s,%s",
                        mEvent.getStr("topic"), mEvent.getStr("trans_seq"), mEvent.getStr("cust_no"), mEvent.getInt("rejCode"),
                        mEvent.getStr("rejMsg").replaceAll(",",""), mEvent.getDouble("amount"), mEvent.getStr("market_code"),
                        mEvent.getStr("holder_acc_no"), mEvent.getDouble("price"), mEvent.getInt("count"), mEvent.getStr("sec_code"),
                        mEvent.getStr("market_indicator"), mEvent.getStr("entrust_status"), mEvent.getStr("client_seq"));
                break;
            case "response_batch_cancel_margin_confirm":
                // Keyed by batch_leg_sno plus the client order and list ids, with cl_list_id
                // passed whole.
                line += String.format("%s,%s,%s,%s,%s", mEvent.getStr("error_code"), mEvent.getStr("erroe_msg").replaceAll(",",""),
                        mEvent.getStr("batch_leg_sno"), mEvent.getStr("cl_order_id"), mEvent.getStr("cl_list_id"));
                break;
        }
        // When no case matched, this returns the empty string from the initial assignment, so an
        // unknown topic yields an empty line rather than an exception.
        return line;
    }
}
