/*
 * Singleton notification service. Every recorded message goes to MessageMng, and shown messages
 * also enter a bounded queue of up to 100 entries. After login, a worker on the injected executor
 * drains the queue, turns each Message into an IPrompt and passes it to notifyUser. notifyUser
 * builds a Prompt and shows it on the JavaFX thread through PromptMng. Non-parked messages are
 * rate-limited by a shared counter and window start time, and the worker is cancelled on destroy.
 */
package cms.tmx.notification.impl;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.notification.IMessage;
import cms.tmx.notification.INotifyService;
import cms.tmx.notification.IPrompt;
import cms.tmx.notification.message.Message;
import cms.tmx.notification.message.MessageMng;
import cms.tmx.notification.prompt.Prompt;
import cms.tmx.notification.prompt.PromptMng;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class INotifiyServiceImpl implements INotifyService {

	/**
	 * offer returns false once 100 pairs are waiting, so any extra message is stored but never
	 * shown. The timestamp in each pair is not read by onTake.
	 */
	private LinkedBlockingQueue<Pair<Long, Message>> queue = new LinkedBlockingQueue<>(100);
	private static final Logger logger = LogManager.getLogger(INotifiyServiceImpl.class);
	@Inject
	private MObjFactory of;
	@Inject
	private MessageMng messageMng;
	@Inject
	private PromptMng promptMng;
	@Inject
	private MEventService es;
	@Inject
	private ExecutorService exe;
	private Future<?> future;
	
	@Inject
	private MConfService cs;
	
	/**
	 * time is the start of the current five-second window, and count is the number of non-parked
	 * prompts queued in it.
	 */
	private AtomicLong time = new AtomicLong(0);
	private AtomicInteger count = new AtomicInteger(0);

	@PostConstruct
	public void init(){
		// The drain loop starts only after login, so messages shown earlier wait in the queue, up
		// to its capacity.
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> {
			future = exe.submit(() -> onTake());
		});
	}

	@Override
	public void recordData(IMessage data){
		Message message = new Message();
		message.update(data);
		messageMng.record(message);
	}

	@Override
	public void recordShow(IMessage data){
		Message message = new Message();
		message.update(data);
		messageMng.record(message);

		Long now = System.currentTimeMillis();
		// A zero count marks a fresh window, so the window start moves to now.
		if (count.get() == 0) {
			this.time.set(now);
		}
		
		if(data.isPark()){
			 Long time = System.currentTimeMillis();
		     Pair<Long, Message> pair = new Pair<Long, Message>(time, message);
		     queue.offer(pair);
		}else{
			// Example: six non-parked messages within one second queue the first five, and the
			// sixth is only recorded. The check runs before the reset below, so the first call
			// arriving more than 5000 ms after a full window is still dropped; the call after it
			// opens a new window.
			if (count.get() < 5) {
				count.incrementAndGet();
				Long time = System.currentTimeMillis();
				Pair<Long, Message> pair = new Pair<Long, Message>(time, message);
				queue.offer(pair);
			}
		}
		if (now - time.get() > 5000) {
			count.set(0);
		}
	}
	
	@Override
	public void recordError(String data) {
		// Wraps the text as a SYSTEM_EXC message with an empty account, so it is recorded and
		// passes through the same limit as other non-parked messages.
		recordShow(new IMessage() {
			@Override
			public String getType() {
				return SYSTEM_EXC;
			}

			@Override
			public String getCont() {
				return data;
			}

			@Override
			public String getAccount() {
				return "";
			}});
	}

	@Override
	public void notifyUser(final IPrompt data) {
		// Showing needs either the prompt's own window or a Stage in the context; with neither,
		// the prompt is not shown.
		Stage stage = of.getContext().get(Stage.class);
		Window owner = data.getWindow();
		if(owner != null || stage != null){
			final Prompt prompt = new Prompt();
			prompt.setTitle(data.getTitle());
			prompt.setText(data.getContent());
			prompt.setCheckType(data.getCheckType());
			prompt.setLife(Duration.seconds(data.getLife()));
			prompt.setPark(data.isPark());
			Platform.runLater(() -> {
				// Uses the prompt's window when set, otherwise the context Stage.
				prompt.owner(owner == null ? stage : owner); // 需要再UI线程运行
				promptMng.show(prompt);
			});
		}
	}

	private void onTake() {
		// With record.pop false, the worker returns at once and queued messages are never shown;
		// the default is true.
		if (!cs.getValueAsBool("record.pop", true)) {
			return;
		}
		try {
			while (true) {
				// take blocks until a message arrives, and the loop ends only through
				// interruption, such as future.cancel(true) in close.
				Pair<Long, Message> pair = queue.take();
				notifyUser(convert(pair.getValue()));
			}
		} catch (InterruptedException e) {
			logger.error("[take prompt] dequeue failed: " + Thread.currentThread(), e);
			Thread.currentThread().interrupt();
			// Restores the interrupt flag before leaving the worker with an exception.
			throw new RuntimeException();
		}
	}

	@PreDestroy
	private void close() {
		if (future != null) {
			// Interrupts the blocked take so the worker thread leaves its loop.
			future.cancel(true);
		}
	}

	private IPrompt convert(Message data) {
		IPrompt prompt = new IPrompt() {
			@Override
			public String getTitle() {
				// The message's type label becomes the prompt title.
				return data.getType();
			}
			@Override
			public String getContent() {
				StringBuffer content = new StringBuffer();
				// A non-empty account is prefixed to the content with no separator, so account
				// "A1" and content "rejected" give "A1rejected".
				String acc = data.getAccount();
				if(!acc.isEmpty()){
					content.append(acc);
				}
				content.append(data.getCont());
				return content.toString();
			}
			@Override
			public String getCheckType() {
				return data.getCheckType();
			}
			@Override
			public boolean isPark() {
				return data.isPark();
			}
		};
		return prompt;
	}
}
