/*
 * run reports the start, calls get, and passes its result to taskCompleted or any Throwable to
 * taskFailed together with cancelConnect. Tasks compare by creation order, so a priority queue
 * hands out earlier-created tasks first.
 */
package com.unionpay.upomp.bypay.net;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 在TaskExecutor的线程池中运行的网络任务，开始、完成和失败都报告给构造时传入的TaskListener。
 * 线程池的队列按优先级取任务，这里按提交的先后排序。
 */
public abstract class Task<T> implements Runnable, Comparable<Task<?>> {

	private static final AtomicLong sequence = new AtomicLong();

	/**
	 * Drawn from a shared atomic counter, so each task gets a distinct number even when tasks are
	 * created on different threads.
	 */
	private final long order = sequence.getAndIncrement();
	private final TaskListener listener;
	/** 为true时任务的结果作废 */
	protected boolean cancelConnect = false;

	public Task(TaskListener listener) {
		this.listener = listener;
	}

	/** 执行任务并返回结果 */
	public abstract T get();

	public void run() {
		listener.taskStarted(this);
		try {
			listener.taskCompleted(this, get());
		} catch (Throwable ex) {
			listener.taskFailed(this, cancelConnect, false, ex);
		}
	}

	public int compareTo(Task<?> other) {
		return Long.compare(order, other.order);
	}
}
