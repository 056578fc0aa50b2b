/*
 * Holds the aggregation error codes as shared static instances. Each one is built in this class's
 * static initialiser, which registers it in ErrorCode's lookup map, so lookups by code string find
 * these only after this class is loaded.
 */
package com.elrotro.ficc.aggregation.errorcode;

public class CmsErrorCodes {
    /**
     * Codes from 0 cover tokenising the expression; code 0 becomes CMS-AGGREGATION-0000.
     */
    public static ErrorCode ERR_PARSE_INVALID_INPUT= new AggregationErrorCode(0, "表达式分词失败");
    public static ErrorCode ERR_PARSE_IO= new AggregationErrorCode(1, "表达式分词失败,IO异常");
    
    /**
     * The 1000 range covers syntax errors found while parsing a formula.
     */
    public static ErrorCode ERR_SYNTAX_UNMATCHED_PAREN= new AggregationErrorCode(1000, "括号不匹配");
    public static ErrorCode ERR_SYNTAX_MISSING_OPERAND= new AggregationErrorCode(1001, "缺少操作数");
    public static ErrorCode ERR_SYNTAX_MISSING_OPERATOR= new AggregationErrorCode(1002, "缺少操作符");
    public static ErrorCode ERR_SYNTAX_IVALID_IDENTIFIER= new AggregationErrorCode(1003, "无效标识符");
    public static ErrorCode ERR_SYNTAX_IVALID_REAL= new AggregationErrorCode(1004, "无效数字");
    public static ErrorCode ERR_SYNTAX_IVALID_OP= new AggregationErrorCode(1005, "无效操作符");
    public static ErrorCode ERR_SYNTAX_EMPTY_PAREN= new AggregationErrorCode(1006, "空括号");

    
    /**
     * The 2000 range covers failures during evaluation, such as fetching identifier values or
     * market data.
     */
    public static ErrorCode ERR_CALC_ACQUIRE_IDENTIFIER_VALUE= new AggregationErrorCode(2000, "获取标识符值失败");
    public static ErrorCode ERR_CALC_ACQUIRE_MARKET_DATA= new AggregationErrorCode(2001, "获取行情失败");
    public static ErrorCode ERR_CALC_NOT_SUPPORT_STRATEGY= new AggregationErrorCode(2002, "不支持策略类型");
    public static ErrorCode ERR_CALC_DIVID_ZERO= new AggregationErrorCode(2003, "计算错误,除零");
    public static ErrorCode ERR_CALC_UNSUPPORT_OP= new AggregationErrorCode(2003, "计算错误,不支持该运算");
    
    /**
     * The 3000 range is raised by the strategy classes: a missing start identifier or market item,
     * an unmapped start identifier, no positive price along a chain, or an unknown node kind.
     */
    public static ErrorCode ERR_STRATEGY_MISSING_PARAM = new AggregationErrorCode(3000, "缺少参数");
    public static ErrorCode ERR_STRATEGY_INVALID_PARAM = new AggregationErrorCode(3001, "无效参数，无法映射到策略节点");
    public static ErrorCode ERR_STRATEGY_APPROXIMATE_FAILED = new AggregationErrorCode(3002, "盘口价格靠拢失败，无有效价格");
    public static ErrorCode ERR_STRATEGY_APPROXIMATE_INVALID_STRATEGY_NODE = new AggregationErrorCode(3003, "盘口价格靠拢失败，非法策略节点");
    
    
    /**
     * 4000 flags an illegal contract code inside a formula.
     */
    public static ErrorCode ERR_REFITEM_ILLEGAL = new AggregationErrorCode(4000, "公式中合约代码非法");

    
}
