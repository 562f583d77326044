package com.ralvanex.acountry;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

/**
 * Drives the frame tick at up to 30 fps and a memory update once a minute. Looper.myQueue is used,
 * so every call must run on the thread whose looper this handler uses.
 */
public class TimerHandler extends Handler {

    private static final int TIMER_MESSAGE_ID = 0x12345;
    private static final int TIMER_UPDATE_MEMORY_ID = 0x123456;
    private static final int FPS_LIMIT = 30;
    private TimerHandlerDelegate delegate = null;
    private EventQueueIdleHandler idleHandler = null;
	private boolean haveForceMessage = false;

    TimerHandler(TimerHandlerDelegate delegateValue) {
        super();
        delegate = delegateValue;
        idleHandler = new EventQueueIdleHandler();
    }	


    public void handleMessage(Message msg) {
        if ( msg.what == TIMER_MESSAGE_ID ) {
            Looper.myQueue().removeIdleHandler(idleHandler);
            // The wait starts before onTimerFire, so frame work counts toward the 33 ms period. A
            // 20 ms frame leaves 13 ms.
            sleep( 1000 / FPS_LIMIT );
            if ( delegate != null )
                delegate.onTimerFire();
            // Cleared only after the frame, so force cannot queue a second tick during it.
            haveForceMessage = false;
        } else if ( msg.what == TIMER_UPDATE_MEMORY_ID ) {
            if ( delegate != null )
                delegate.onUpdateMemoryFire();
            sendEmptyMessageDelayed(TIMER_UPDATE_MEMORY_ID, 60 * 1000); //посылаем себе в очередь такое же сообщение раз в минуту
        }
    }

    private void sleep(long delay) {
        // Drops pending ticks so that only the idle handler schedules the next one.
        removeMessages(TIMER_MESSAGE_ID);
        idleHandler.start_wait_time = System.currentTimeMillis(); 
        idleHandler.delay_time = delay;
        Looper.myQueue().addIdleHandler( idleHandler );

    }

    /**
     * Queues at most one immediate tick and discards any delayed one.
     */
    public void force() {
    	if ( !haveForceMessage  ) {
    		removeMessages(TIMER_MESSAGE_ID);
    		haveForceMessage = true;
    		sendEmptyMessage(TIMER_MESSAGE_ID);
    	}
    }

    /**
     * Unlike stop, this drops the idle handler, so this instance must not be started again.
     */
    public void reset() {
        removeMessages(TIMER_MESSAGE_ID);
        removeMessages(TIMER_UPDATE_MEMORY_ID);
        Looper.myQueue().removeIdleHandler( idleHandler );
        idleHandler = null;
    }

    public void start() {
        // Removes a waiting idle handler so that two ticks are not scheduled.
        Looper.myQueue().removeIdleHandler( idleHandler );
        sendEmptyMessage(TIMER_MESSAGE_ID);
        sendEmptyMessageDelayed(TIMER_UPDATE_MEMORY_ID, 60 * 1000);
    }

    public void stop() {
        Looper.myQueue().removeIdleHandler( idleHandler );
        removeMessages(TIMER_MESSAGE_ID);
        removeMessages(TIMER_UPDATE_MEMORY_ID);
    }

    public static interface TimerHandlerDelegate {
        public void onTimerFire();
        public void onUpdateMemoryFire();
    }

    /**
     * Очередь сообщений освобождается не сразу после обработки текущего сообщения
     * и, если надо подождать, какое-то время, то мы добавляем себя в idle_list.
     * Если очередь пустеет - мы по идее свободны и находим время которое прошло
     * с момента добавления нас в idle_list, если прошло время меньшее, чем надо,
     * то добавляем новое сообщение с таймером, которое нас расклюкает. Если прошло
     * больше - то просто добавляем обычное сообщение и разрешаем очереди сообщений
     * освобождаться.
     */
    class EventQueueIdleHandler implements MessageQueue.IdleHandler {

        public long start_wait_time = 0;
        public long delay_time = 0;

        @Override
        public boolean queueIdle() {
            long now_time = System.currentTimeMillis();
            long use_time = now_time - start_wait_time;
            // With delay 33 and 20 ms elapsed, the tick is sent in 13 ms. Returning false removes
            // the idle handler, so it fires once per sleep.
            if ( use_time >= delay_time) {
                sendEmptyMessage(TIMER_MESSAGE_ID);
            } else {
                sendEmptyMessageDelayed(TIMER_MESSAGE_ID, delay_time - use_time);
            }
            return false;
        }   

    };

}
