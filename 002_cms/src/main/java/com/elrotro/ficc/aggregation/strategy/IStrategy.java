/*
 * Maps a start identifier and market data to a result or an AggregationError.
 */
package com.elrotro.ficc.aggregation.strategy;

import com.elrotro.ficc.aggregation.exception.AggregationError;

public interface IStrategy<M, I, R> {
    public R processStrategy(I first_identifier, M marketData) throws AggregationError;

}
