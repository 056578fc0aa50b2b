/*
 * Two query kinds, detail and summary, with no values or behavior attached.
 */
package cms.tmx.http.api.datahub;

public enum QueryType {
	QUERY_TYPE_DETAIL, QUERY_TYPE_SUMMARY;
}
