/*
 * Links a user id to its Trader; fields are package-private, so same-package code may read them
 * directly.
 */
package cms.tmx.http.manage.dto;

public class UserTrader {
   String  userId;
   Trader trader ;
   
   public String getUserId() {
	return userId;
   }

   public void setUserId(String userId) {
	this.userId = userId;
   }

   public Trader getTrader() {
	return trader;
   }

   public void setTrader(Trader trader) {
	this.trader = trader;
   }
   
   
}
