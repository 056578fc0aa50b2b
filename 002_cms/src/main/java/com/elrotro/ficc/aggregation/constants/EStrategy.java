/*
 * Names the aggregation strategies: none, or an approximate-price strategy.
 */
package com.elrotro.ficc.aggregation.constants;

public enum EStrategy {
    None,
    ApproximatePriceStrategy;
}
