/*
 * Tracks a background task with two flags. start marks it active, and stop marks it ended and
 * inactive. pause clears both, so a paused task reads as neither active nor ended.
 */
package com.elrotro.wtrade.quoteadapt.oper.serverlet;

import com.elrotro.wtrade.quoteadapt.oper.base.IState;

public class CMSState implements IState {

    private boolean m_isActive;
    private boolean m_isEnd;

    public boolean isActive() {
        return m_isActive;
    }

    public boolean isEnd() {
        return m_isEnd;
    }

    public void stop() {
        m_isEnd = true;
        m_isActive = false;
    }

    public void start() {
        m_isActive = true;
    }

    public void pause() {
        m_isEnd = false;
        m_isActive = false;
    }
}
