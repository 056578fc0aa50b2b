/*
 * Looks up error texts by numeric code in the "error_code" dictionary.
 */
package cms.tmx.define.imp;

import cms.tmx.define.IErrorMsg;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ErrorMsgImp implements IErrorMsg {

	@Inject
	protected DictMapImp dmap;

	@Override
	public String getMsg(int code) {
		if (dmap != null) {
			String msg = dmap.get("error_code", code);
			if (msg != null) {
				return msg;
			}
		}
		// Null when nothing is injected or the code is missing.
		return null;
	}
}
