/*
 * Installs a wrapper on the thread that calls chainHandler. The wrapper hands each uncaught
 * exception first to the chained handler and then to the thread's earlier handler. restoreHandler
 * puts that earlier handler back, and an instance holds one chained handler at a time.
 */
package com.fenlanix.voip.util;

/**
 * 未捕获异常处理链表。
 * 后进先出 Last-In-First-Out 方式。
 * 
 * @see Thread#setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler) 
 */
public class UncaughtExceptionChain {
    
    private Thread.UncaughtExceptionHandler handler;
    
    private Thread.UncaughtExceptionHandler previousHandler = null;
    
    private Thread boundThread;
    
    private Thread.UncaughtExceptionHandler chainedHandler = new Thread.UncaughtExceptionHandler() {
        
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (handler != null) {
                handler.uncaughtException(thread, ex);
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * 将新的handler注入到未捕获异常处理链中，新handler将使用本链前端的handler。
     * handler将作为链的前端handler供使用。
     */
    public void chainHandler(Thread.UncaughtExceptionHandler handler) {
        
        // Chaining the same handler again, or a null one, changes nothing.
        if (this.handler == handler) {
            return;
        }
        if (handler == null) {
            return;
        }
        boundThread = Thread.currentThread();
        this.handler = handler;
        Thread.UncaughtExceptionHandler current = boundThread.getUncaughtExceptionHandler();
        // If the wrapper is already installed, the saved earlier handler is kept, so a second
        // handler replaces the first one instead of wrapping it.
        if (current != chainedHandler) {
            previousHandler = current;
        }
        boundThread.setUncaughtExceptionHandler(chainedHandler);
    }
    
    /**
     * 摧毁前端的handler，将系统的handler恢复到前端handler的前一个。
     */
    public void restoreHandler() {
        if (boundThread == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        // The earlier handler may be null, which leaves the thread to its ThreadGroup and the
        // default handler.
        boundThread.setUncaughtExceptionHandler(previousHandler);
        previousHandler = null;
        handler = null;
    }
}
