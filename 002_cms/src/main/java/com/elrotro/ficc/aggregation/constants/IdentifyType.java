/*
 * The two kinds of field, price and quantity, that EIdentifier gives each constant.
 */
package com.elrotro.ficc.aggregation.constants;

public enum IdentifyType {
  PRICE,
  QUANTITY
}
