/*
 * Runs a paged query: the first page is fetched on the calling thread, then the remaining pages
 * run in parallel on the injected query pool while the caller blocks until all finish or a timeout
 * passes. The caller's IQueryByPage receives each page object and does the fetching and result
 * handling.
 */
package cms.tmx.query.utils;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.PageInTurn;
import cms.tmx.javafx.obj.MxObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 *
 * @File QueryByPage.java
 */
@Creatable
public class QueryByPage<KEY, PARAM, RESULT> extends MxObject {
    private static final Logger logger = LogManager.getLogger(QueryByPage.class);
	@Inject
	@Named(MxDict.FIXED_QUERY_POOL)
    protected ExecutorService service;

    public void queryByPage(IQueryByPage<KEY, PARAM, RESULT> query) throws MException {
        List<PageInTurn<KEY, PARAM, RESULT>> pageList = new ArrayList<>();
        PageInTurn<KEY, PARAM, RESULT> page = new PageInTurn<>();
        page.setPageSize(150);
        page.setStartRow(1);
        query.query(page);
        if (page.hasNext()) {
            pageList.add(page.next());
        }
        // The list grows while it is walked, so each appended page is asked for its successor
        // until one reports no next page.
        for (int i = 0; i < pageList.size(); i++) {
            PageInTurn<KEY, PARAM, RESULT> pi = pageList.get(i);
            if (pi.hasNext()) {
                pageList.add(pi.next());
            }
        }
        final CountDownLatch cdl = new CountDownLatch(pageList.size());
        // 多页查询
        for (final PageInTurn<KEY, PARAM, RESULT> opi : pageList) {
            service.execute(() -> {
                try {
                    query.query(opi);
                } catch (MException | Exception e1) {
                    logger.error("query by page error: ", e1);
                } finally {
                    cdl.countDown();
                }
            });
        }
        try {
            // Waits at most 180 seconds, then returns even if pages are still running; with no
            // extra pages the latch starts at 0 and returns at once.
            cdl.await(180, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("多线程查询超时", e);
        }
    }
}
