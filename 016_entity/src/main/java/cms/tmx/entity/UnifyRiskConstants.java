/*
 * Risk-engine codes live here as nested enums, each constant holding its public numeric or
 * one-letter code. ExtraTypeEnum and RiskObjectTypeEnum also map an int back to a constant or to
 * its label by scanning their values.
 */
package cms.tmx.entity;

/**
 * 风控引擎常量定义类
 */
public class UnifyRiskConstants {


	public enum ExtraTypeEnum {
		EXTRA_PRODUCT(2), // 产品
		EXTRA_PORTFOLIO(3), // 投资组合
		EXTRA_ACCOUNT(4);// 资金账户

		public Integer type;

		private ExtraTypeEnum(Integer type) {
			this.type = type;
		}

		/**
		 * Checks values() in declaration order and unboxes each type for the == test, so 3 gives
		 * EXTRA_PORTFOLIO. An unmatched code such as 1 gives null, so callers must check.
		 */
		public static ExtraTypeEnum getByType(int type) {
			for (ExtraTypeEnum extra : ExtraTypeEnum.values()) {
				if (extra.type == type) {
					return extra;
				}
			}

			return null;
		}

	}

	/**
	 * Codes 2 to 4 match the ExtraTypeEnum values for product, portfolio and account.
	 */
	public enum RiskObjectTypeEnum {
		RISK_OBJECT_TYPE_UNDEFINED(0, ""), // 未定义
		RISK_OBJECT_TYPE_PARTY(1, "机构"), // 机构
		RISK_OBJECT_TYPE_PRODUCT(2, "产品"), // 产品
		RISK_OBJECT_TYPE_PORTFOLIO(3, "投资组合"), // 投资组合
		RISK_OBJECT_TYPE_ACCNT(4, "资金账户"), // 资金账户
		RISK_OBJECT_TYPE_GROUP(5, "分组");// 分组

		public Integer code;
		public String desc;
		private RiskObjectTypeEnum(Integer code, String desc) {
			this.desc = desc;
			this.code = code;
		}
		
		/**
		 * 5 returns 分组. Code 0 and any unmatched code both return the empty string.
		 */
		public static String getDesc(int code) {
			for (RiskObjectTypeEnum type : RiskObjectTypeEnum.values()) {
				if (type.code == code) {
					return type.desc;
				}
			}

			return "";
		}
	}

	/**
	 * Each kind is keyed by a one-letter string, not an integer.
	 */
	public enum SecClassifyEnum {
		CLASSIFY_TYPE_SYSTEM("S"), // 系統定义
		CLASSIFY_TYPE_DYNAMIC("D"), // 动态分类
		CLASSIFY_TYPE_POOL("P"), // 证券池
		CLASSIFY_TYPE_COMBINATION("C"), // 证券组合
		CLASSIFY_TYPE_USER_CUSTOMIZE("U"); // 用户自定义

		public String type;

		private SecClassifyEnum(String type) {
			this.type = type;
		}
	}

	public enum CondDimensionEnum {
		COND_DIMENSION_SEC_CLASSIFY(1), // 证券分类
		COND_DIMENSION_SINGLE_SEC(2); // 单个证券

		public Integer type;

		private CondDimensionEnum(Integer type) {
			this.type = type;
		}
	}

	public enum RangeEnum {
		RANGE_TYPE_SPOT(1), // 现货
		RANGE_TYPE_FUTURES(2); // 期货

		public Integer type;

		private RangeEnum(Integer type) {
			this.type = type;
		}
	}

	public enum SysIdEnum {
		UNDEFINED(0), // 未定义
		SYSTEM_FICC(1); // FICC系统id

		public Integer type;

		private SysIdEnum(Integer type) {
			this.type = type;
		}
	}

}
