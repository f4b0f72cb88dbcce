package com.unionpay.upomp.bypay.net;

/**
 * Each Task is given one of these in its constructor to report its start, its completion or its
 * failure.
 */
public interface TaskListener {

	/**
	 * 当任务开始时被调用
	 * @param task 该任务
	 */
	public void taskStarted(Task<?> task);

	/**
	 * 当任务完成时被调用
	 * @param task 该任务
	 * @param result 任务返回值
	 */
	public void taskCompleted(Task<?> task, Object result);

	/**
	 * 当任务失败时被调用
	 * @param task 该任务
	 * @param cancelled 是否是用户取消
	 * @param retry 是否可重试
	 * @param ex 可能的异常
	 */
	public void taskFailed(Task<?> task, boolean cancelled, boolean retry, Throwable ex);

}
