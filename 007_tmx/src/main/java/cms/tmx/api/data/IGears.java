package cms.tmx.api.data;

import java.util.List;

/**
 * 档位参数
 */
public interface IGears {

	/***
	 * 买方档位
	 */
	List<Integer> getBuys();
	
	/***
	 * 卖方档位
	 */
	List<Integer> getSells();
}
