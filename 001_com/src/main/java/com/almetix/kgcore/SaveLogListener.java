package com.almetix.kgcore;

/**
 * Callback through which each LogEntity is handed over to be saved.
 */
public interface SaveLogListener {
	/**
	 * 保存日志
	 * @param logEntity 日志实体
	 */
	void saveLog(LogEntity logEntity);
}
