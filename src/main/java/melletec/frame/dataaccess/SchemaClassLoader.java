/*
 * Loads a class by joining the configured package and the given simple name, so package a.b and
 * User give a.b.User; setPackageName must be called first.
 */
package melletec.frame.dataaccess;

/**
 * 架构实体类载入: 在配置的包中按类名(如User)载入
 */
public class SchemaClassLoader implements IClassLoader
{
    private String packageName;

    @Override
    public Class<?> loadClass(String clsName) throws ClassNotFoundException
    {
        return Class.forName(packageName + "." + clsName);
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }
}
