/*
 * Keeps a static list of objects that implement IModuleVerification and turns each one on or off
 * from ProductVerification.checkModule for its module code. A module is checked once when it is
 * registered, and then again by a shared timer every 60 seconds, so a changed check result reaches
 * every module within about a minute. Registration and the timed sweep are both synchronized on
 * this class, so the list is never walked while another thread is adding to it.
 */
package melletec.frame.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melletec.ftsafe.ProductVerification;

import org.apache.log4j.Logger;

/**
 * 模块权限验证
 * 
 * 
 */
public class ModuleVerification {
	private static final Logger logger = Logger.getLogger(ModuleVerification.class);

	private static List<IModuleVerification> moudleList = new ArrayList<IModuleVerification>();
	/**
	 * The first sweep runs 60 000 ms after the class loads and then repeats at the same interval.
	 */
	private static Timer timerVerification = new Timer();
	static {
		// 定时检查,间隔60秒
		timerVerification.schedule(new TimerTask() {
			@Override
			public void run() {
				ModuleVerification.checkModules();
			}
		}, 60 * 1000, 60 * 1000);
	}

	/**
	 * 注册模块
	 * 
	 * @param module
	 *            模块对象
	 */
	public static synchronized void registerModule(IModuleVerification module) {
		// Modules with a code of zero or below are never registered or checked, so they keep
		// whatever enable state they start with; BaseService.JMAM (0x0000) is such a code.
		if (module == null || module.getModuleCode() <= 0) {
			return;
		}

		moudleList.add(module);
		checkModule(module);
	}

	/**
	 * 检查所有模块授权
	 */
	private static synchronized void checkModules() {
		for (IModuleVerification module : moudleList) {
			checkModule(module);
		}
	}

	/**
	 * 检查模块授权
	 * 
	 * @param module
	 *            模块对象
	 */
	private static void checkModule(IModuleVerification module) {
		try {
			module.setModuleEnable(ProductVerification.checkModule(module.getModuleCode()));
		} catch (Throwable e) {
			// Any Throwable disables the module, including an Error such as UnsatisfiedLinkError
			// from loading the native library, which is why java.library.path is logged.
			module.setModuleEnable(false);
			logger.error(System.getProperty("java.library.path"));
			logger.error("验证产品授权时出错，无法加载加密库-" + e.getMessage());
		}
	}
}
