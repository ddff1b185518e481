package melletec.frame.security;

import java.util.List;

/**
 * 用户认证接口
 * 
 * 
 */
public interface IUserAuth {
	/**
	 * 认证登录用户的合法性
	 * 
	 * @param data
	 *            认证使用数据
	 * @param addition
	 *            附加数据
	 * @return 认证结果
	 */
	int userValidate(String data, List<String> addition);
}
