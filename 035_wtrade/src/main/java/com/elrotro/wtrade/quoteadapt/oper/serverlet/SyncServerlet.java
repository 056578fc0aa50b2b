/*
 * Gives servlets an asynchronous form of getResponse. Each call starts a new thread that runs the
 * subclass's blocking getResponse and hands the result to the caller's Action. The returned
 * CMSState becomes active when the thread begins and ended after the callback returns. A
 * CMSExecption is replaced by the ask's default response, so the callback still receives an
 * object.
 */
package com.elrotro.wtrade.quoteadapt.oper.serverlet;

import com.elrotro.wtrade.quoteadapt.oper.base.Action;
import com.elrotro.wtrade.quoteadapt.oper.base.IAsk;
import com.elrotro.wtrade.quoteadapt.oper.base.IResponse;
import com.elrotro.wtrade.quoteadapt.oper.base.IServerlet;
import com.elrotro.wtrade.quoteadapt.oper.base.IState;
import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;

/**
 * 同步服务
 * 
 */
public abstract class SyncServerlet implements IServerlet {

    public IState getResponseAysn(IAsk ask, final Action action)
            throws CMSExecption {
        final SyncHandler syncHandler = new SyncHandler(action);
        final IAsk mAsk = ask;
        // The state is returned as soon as the thread starts, so isActive may still be false when
        // the caller first checks it.
        final CMSState state = new CMSState();
        final Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                state.start();
                IResponse mResponse = null;
                Message message = null;
                try {
                    mResponse = getResponse(mAsk);
                } catch (CMSExecption e) {
                    mResponse = mAsk.getResponse();
                    e.printStackTrace();
                }
                message = new Message();
                message.what = SyncHandler.MSG_Sync;
                message.obj = mResponse;
                // sendMessage dispatches directly, so Action.done runs on the worker thread, not
                // the caller's.
                syncHandler.sendMessage(message);
                // stop runs after done returns, so isEnd turns true only once the callback has
                // finished.
                state.stop();
            }
        });
        task.start();
        return state;
    }

    public abstract IResponse getResponse(IAsk ask) throws CMSExecption;

    /**
     * 同步的Ihandler
     * 
     * 
     */
    private static class SyncHandler {
        public static final int MSG_Sync = 1;
        private Action mHandler;

        public SyncHandler(Action action) {
            mHandler = action;
        }

        /**
         * Only MSG_Sync is handled, and a null action drops the response without notice.
         */
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_Sync:
                    if (mHandler != null) {
                        mHandler.done((IResponse) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }

        public void sendMessage(Message msg) {
            dispatchMessage(msg);
        }
    }
}
