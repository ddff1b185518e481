package melletec.frame.security;

/**
 * 用户信息
 * 
 * 
 */
public class UserProfileInfo {
}
