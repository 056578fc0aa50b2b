/*
 * Callback interface that hands a UapEvent to its single onResponse method.
 */
package cms.tmx.uap.api;

public interface IUapCallback {
	public void onResponse(UapEvent ue);
}
