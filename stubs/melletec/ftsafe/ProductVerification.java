/*
 * Answers every module check with a refusal.
 */
package melletec.ftsafe;

/**
 * Stand-in for the licence dongle's client, which no package registry serves. There is no dongle
 * here, so every module check refuses.
 */
public class ProductVerification {
    /**
     * 检查模块授权
     * 
     * @param moduleCode
     *            模块代码
     * @return 是否授权，始终为false
     */
    public static boolean checkModule(int moduleCode) {
        return false;
    }
}
