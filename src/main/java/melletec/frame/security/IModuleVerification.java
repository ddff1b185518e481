package melletec.frame.security;

/**
 * 模块权限验证接口
 * 
 * 
 */
public interface IModuleVerification {
	/**
	 * 获取模块代码
	 * 
	 * @return int 模块代码
	 */
	int getModuleCode();

	/**
	 * 设置模块是否可使用，模块权限控制用
	 * 
	 * @param isEnable
	 *            true可用，false不可用
	 */
	public void setModuleEnable(boolean isEnable);
}
