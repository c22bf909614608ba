/*
 * Base for background tasks over an EmailVerifyPage; one static executor is shared by every
 * instance, so all subclasses queue their work on it.
 */
package mong.moptt.ptt;

import android.content.Context;

import app.ansi.AsyncWorker;
import app.ansi.ContextWorker;

import java.util.concurrent.Executor;

abstract class ExecutorTask extends ContextWorker {

    private static AsyncWorker.SerialExecutor executor = new AsyncWorker.SerialExecutor();

    ExecutorTask(EmailVerifyPage ptt, Context ctx) {
        super(ptt, ctx);
    }

    @Override
    protected Executor getExecutor() {
        return executor;
    }
}
