package com.valdelio.ebooksystem_jiaoshizige.update.app;

/**
 * Called on the handler's thread whenever no dialog is shown for the result.
 */
public interface UpdateListener {
	
	/**
	 * 返回检查结果, 取值见 UpdateStatus
	 * @param updateStatus
	 * @param updateResponse
	 */
	public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
