package com.mivavan.ru;

// No-op handler installed before the crash reporter so it has nothing to delegate to
class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {
    final FabricHelper fabricHelper;

    DummyExceptionHandler(FabricHelper helper) {
        fabricHelper = helper;
    }

    /**
     * Does nothing with the exception, so delegating here ends the chain silently.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    }
}
