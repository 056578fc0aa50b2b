/*
 * Returns the reference items of types STOCK, BOND, FUND and REPO as a JSON list of WebRefItem. If
 * the first query comes back empty, handle registers refLis on the manager's done property and
 * waits on cond, under lock, for up to 20 seconds. The listener signals cond whenever that
 * property changes, which ends the wait early. The query is then repeated once, and only an empty
 * second result is reported as failure.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.entity.data.RefItem;
import cms.tmx.jxb.OpResult;
import cms.tmx.metrics.topic.handler.WebTopicHandler;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @function 获取算法网页的静态行情
 *
 */
@Creatable
@Singleton
public class GetStarRefitemsHandler implements WebTopicHandler {

  @Inject
  private IRefDataMng refMng;

  private static final Logger logger = LogManager.getLogger(GetStarRefitemsHandler.class);

  private Gson gson = new Gson();
  private OpResult<Object> op;
  /**
   * lock and cond pair the waiting request thread with refLis, which signals from whichever thread
   * changes the done property.
   */
  private ReentrantLock lock = new ReentrantLock();
  private Condition cond = lock.newCondition();

  /**
   * Fires on any change of the done property, to true or to false, and wakes all waiters; it takes
   * the lock because Condition.signalAll requires the caller to hold it.
   */
  ChangeListener<? super Boolean> refLis = (observable, oldValue, newValue) -> {
    lock.lock();
    try {
      cond.signalAll();
    } finally {
      lock.unlock();
    }
  };


  @Override
  public String handle(String topic, String json) {
    logger.info("算法网页获取静态行情开始");
    String resp = "";
    try {
      op = new OpResult<>();
      List<WebRefItem> list = new LinkedList<>();
      String[] types = {"STOCK", "BOND", "FUND", "REPO"};
      Collection<RefItem> items = refMng.getItems(types);
      if (items.isEmpty()) {
        lock.lock();
        try {
          // The listener is added while the lock is held, so a change fired from another thread
          // before await blocks in refLis until await releases the lock, and its signal is not
          // lost.
          refMng.doneProperty().addListener(refLis);
          logger.info("开始等待");
          // await ends on a signal, after 20000 ms, or spuriously; its boolean result is ignored,
          // so all three lead to the same single retry.
          cond.await(20000, TimeUnit.MILLISECONDS);
        } finally {
          lock.unlock();
        }
        logger.info("等待完毕"+items.size());
        // The retry asks for the same types as the first query.
        items = refMng.getItems(types);
        if (items.isEmpty()) {
          op.setSuccess(false);
          op.setMessage("未获取到静态行情");
          resp = gson.toJson(op);
          logger.info(resp);
          return resp;
        }
      }

      // Each RefItem becomes a WebRefItem, and the LinkedList keeps the collection's iteration
      // order.
      for (RefItem refItem : items) {
        list.add(new WebRefItem(refItem));
      }
      op.setRes(list);
      op.setSuccess(true);
      resp = gson.toJson(op);
      logger.info("算法网页获取静态行情成功，size："+list.size());
      return resp;
    } catch (Exception e) {
      op.setSuccess(false);
      op.setMessage("获取静态行情异常：" + e.getMessage());
      resp = gson.toJson(op);
      logger.info(resp);
      return resp;
    }
  }

}
