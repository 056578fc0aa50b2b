/*
 * Declares one lookup that returns ArbitrageContract entries for a code and start and end date
 * strings, failing with MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.http.futures.dto.ArbitrageContract;

import java.util.List;

public interface IArbitrageService {

	List<ArbitrageContract> getArbitrageContracts(String code, String startDate, String endDate) throws MException;
}
