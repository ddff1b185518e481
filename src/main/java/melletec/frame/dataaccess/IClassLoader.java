package melletec.frame.dataaccess;

/**
 * Resolves a class from its name; throws ClassNotFoundException when it cannot be resolved.
 */
public interface IClassLoader
{
    /**
     * 载入类.
     * 
     * @param clsName
     * @return
     * @throws ClassNotFoundException
     */
    public Class<?> loadClass(String clsName) throws ClassNotFoundException;
}
